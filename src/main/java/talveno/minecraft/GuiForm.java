/*
 * Main Swing window that turns a folder of .asc elevation files into a saved Minecraft world and
 * converts between Minecraft and GPS coordinates. Input and output folders are remembered through
 * Preferences. Choosing an input folder validates it on a background thread and builds an
 * ElvisWorldGenerator, which fills the map preview and enables the conversion controls. The
 * Generate button runs on its own thread and rebuilds the generator with the chosen options. It
 * pipes the generator's and world's progress output through a piped stream pair to a daemon reader
 * thread, which appends each line to the progress area on the event thread. The volatile generator
 * field is shared between these threads, so readers copy it into a local before use.
 */
package talveno.minecraft;

import com.google.common.base.Splitter;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.swing.MigLayout;
import net.morbz.minecraft.world.World;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.mappanel.Point;

public class GuiForm extends JFrame {

    /**
     * Preference keys under the user node for this class's package; each stores an absolute folder
     * path.
     */
    private static final String PREFERENCES_OUTPUTFOLDER = "OutputFolder";
    private static final String PREFERENCES_INPUTFOLDER = "InputFolder";
    private final JButton goButton;
    private final JTextField minecraftWorldNameField;
    private final ImagePanel mapImage;
    private final JTextField cellsizeField;
    private final JTextField minecraftCoordinateTextField;
    private final JTextField minecraftCoordinateResult;
    private final JTextField gpsCoordinateTextField;
    private final JTextField gpsCoordinateResult;
    private final JPanel conversionPanel;
    private final JButton convertMinecraftButton;
    private final JButton convertGPSButton;
    private JTextField summitElevationTextField;
    private JTextField areaResultTextField;
    private JTextField inputFolderField;
    private JTextField outputFolderField;
    private JTextArea progressDisplay;
    private File previousInputFolder;
    private File previousOutputFolder;
    private Preferences preferences;
    /**
     * Replaced by background threads (folder validation and world generation) and read by
     * event-thread actions, hence volatile.
     */
    private volatile ElvisWorldGenerator elvisWorldGenerator;
    /**
     * Holds the last area result so updateMapImage can paint it; cleared whenever the input folder
     * is revalidated.
     */
    private AreaCalculator areaCalculator;
    /**
     * Metres below the summit elevation that still count as part of the area: a 900 m summit gives
     * a 750 m minimum.
     */
    private static final int prominence = 150;

    /**
     * While false, the area controls are not built and summitElevationTextField and
     * areaResultTextField stay null.
     */
    private static final boolean calculateArea = false;
    /**
     * Passed to the generator's constructor for world generation; folder validation always passes
     * false instead.
     */
    private static final boolean changeOneMetreToTwoMetre = false;

    public GuiForm() {
        setTitle("Minecraft Terrain Generator");
        addWindowIcon(this);
        preferences = Preferences.userNodeForPackage(this.getClass());

        JPanel panel = new JPanel(new MigLayout());
        panel.add(new JLabel("Folder containing .asc files from Elvis: "));
        inputFolderField = new JTextField("", 50);
        panel.add(inputFolderField);
        JButton button = new JButton(getChooseInputFolderAction());
        panel.add(button, "wrap");
        panel.add(new JLabel("Output folder for generated Minecraft world"));
        outputFolderField = new JTextField("", 50);
        panel.add(outputFolderField);
        JButton chooseOutButton = new JButton(getChooseOutputFolderAction());
        panel.add(chooseOutButton);
        // Must come after outputFolderField is created, as setOutputFolder writes the restored
        // path into it.
        readExistingPreferences();
        JButton setToMinecraftFolderButton = new JButton(getSetToMinecraftFolderAction());
        panel.add(setToMinecraftFolderButton, "wrap");



        panel.add(new JLabel("Minecraft World Name"));
        minecraftWorldNameField = new JTextField(30);
        panel.add(minecraftWorldNameField, "wrap");

        cellsizeField = new JTextField(2);
        panel.add(new JLabel("Minecraft Block Size (metres): (optional)"));
        panel.add(cellsizeField, "wrap");

        goButton = new JButton(getGenerateWorldAction());
        panel.add(goButton, "wrap");
        panel.add(new JPanel(), "wrap");

        conversionPanel = new JPanel(new MigLayout());
        conversionPanel.add(new JLabel("Minecraft x,y to GPS lat,lon: "));

        minecraftCoordinateTextField = new JTextField(20);
        conversionPanel.add(minecraftCoordinateTextField);
        minecraftCoordinateResult = new JTextField(20);
        convertMinecraftButton=new JButton(getConvertMinecraftToGPSAction());
        conversionPanel.add(convertMinecraftButton);
        conversionPanel.add(minecraftCoordinateResult, "wrap");

        conversionPanel.add(new JLabel("GPS lat,lon to Minecraft x,y: "));
        gpsCoordinateTextField = new JTextField(20);
        conversionPanel.add(gpsCoordinateTextField);
        gpsCoordinateResult = new JTextField(20);
        convertGPSButton=new JButton(getConvertGPSToMinecraftAction());
        conversionPanel.add(convertGPSButton);
        conversionPanel.add(gpsCoordinateResult, "wrap");
        conversionPanel.setBorder(BorderFactory.createTitledBorder("Convert coordinates"));

        panel.add(conversionPanel, "span 4, wrap");

        if (calculateArea) {
            // The summit is the GPS lat,lon entered in the conversion panel above; the area is
            // the land joined to it within the prominence below the summit elevation.
            panel.add(new JLabel("Summit elevation (metres) at the GPS lat,lon above: "));
            summitElevationTextField = new JTextField(10);
            panel.add(summitElevationTextField);
            panel.add(new JButton(getCalculateAreaAction()));
            areaResultTextField = new JTextField(10);
            areaResultTextField.setEditable(false);
            areaResultTextField.setToolTipText("Area in hectares");
            panel.add(areaResultTextField, "wrap");
        }

        conversionPanel.setEnabled(false);


        progressDisplay = new JTextArea(20,60);
        progressDisplay.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(progressDisplay);
        panel.add(scrollPane, "span 2");

        JPanel container = new JPanel();
        container.setSize(1000,1000);
        container.setPreferredSize(new Dimension(1000, 1000));
        mapImage = new ImagePanel();
        container.add(mapImage);
        // No generator exists yet, so this shows a blank 1000x1000 transparent image.
        updateMapImage();
        panel.add(container, "span 2");
        add(panel);
        // Starts the conversion controls disabled, as no generator has been built yet.
        updateConversionControls();
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pack();
    }

    private void updateConversionControls() {
        // Conversion needs a generator that already has a coordinate translator. The field is read
        // once, as another thread may replace or clear it.
        ElvisWorldGenerator generator = elvisWorldGenerator;
        // A generator can exist before it has a translator, so both are checked before enabling
        // conversion.
        boolean enabled = generator != null && generator.getCoordinateTranslator()!=null;
        conversionPanel.setEnabled(enabled);
        minecraftCoordinateTextField.setEnabled(enabled);
        minecraftCoordinateResult.setEnabled(enabled);
        convertMinecraftButton.setEnabled(enabled);
        gpsCoordinateTextField.setEnabled(enabled);
        gpsCoordinateResult.setEnabled(enabled);
        convertGPSButton.setEnabled(enabled);
    }

    private void addWindowIcon(JFrame frame) {
        List<Image> images = new ArrayList<>();
        try {
            // Loads the icon from the classpath root; a read failure is only printed and the
            // window keeps its default icon.
            images.add(ImageIO.read(this.getClass().getResourceAsStream("/Mountain_icon240px.png")));
            frame.setIconImages(images);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Action getCalculateAreaAction() {
        return new AbstractAction("Calculate area") {
            @Override
            public void actionPerformed(ActionEvent e) {
                double minimumElevation;
                try {
                    double summitElevation = Double.parseDouble(summitElevationTextField.getText());
                    // A non-numeric summit shows the parse message and stops before any coordinate
                    // is read.
                    minimumElevation = summitElevation - prominence;
                } catch (NumberFormatException ex) {
                    JOptionPane.showMessageDialog(GuiForm.this, ex.getMessage());
                    return;
                }
                Coordinate gps = getEnteredGPSCoordinate();
                if (gps == null) {
                    JOptionPane.showMessageDialog(GuiForm.this, "Area could not be calculated for some reason");
                    return;
                }
                // The summit's GPS position is mapped to grid x,y, and the flood search starts
                // there over the generator's elevation data.
                Point minecraftCoordinate = elvisWorldGenerator.translateGPSToMinecraftCoordinate(gps);
                areaCalculator = new AreaCalculator();
                int areaInPixels = areaCalculator.findArea(minecraftCoordinate.getX(), minecraftCoordinate.getY(), elvisWorldGenerator.getData(), minimumElevation);
                // Each grid cell covers cellSize by cellSize metres: 400 cells at a 2 m cell size
                // give 1600 m², shown as 0.16 hectares.
                int areaInMetres = areaInPixels * elvisWorldGenerator.getEffectiveCellSize() * elvisWorldGenerator.getEffectiveCellSize();
                double areaInHectares = areaInMetres / 10000.0;
                areaResultTextField.setText(Double.toString(areaInHectares));
                // Redraws the preview so the new area is painted over the map.
                updateMapImage();
            }
        };
    }

    private Action getConvertGPSToMinecraftAction() {
        return new AbstractAction("Convert lat,lng to x,y --->") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Copied once so a concurrent revalidation clearing the field cannot change it
                // mid-action.
                ElvisWorldGenerator generator = elvisWorldGenerator;
                if (generator == null) {
                    return;
                }
                String errorMessage = null;
                Coordinate gpsCoordinate = getEnteredGPSCoordinate();
                if (gpsCoordinate != null) {
                    Point result = generator.translateGPSToMinecraftCoordinate(gpsCoordinate);
                    if (result != null) {
                        // Written as x, a fixed 270, then y, separated by spaces.
                        gpsCoordinateResult.setText(result.getX() + " " + 270 + " " + result.getY());
                    } else {
                        errorMessage = "Could not translate coordinate";
                    }
                } else {
                    errorMessage = "Enter gps coordinates in format lat,lon e.g. \"-34.1,152.3\"";
                }
                if (errorMessage != null) {
                    JOptionPane.showMessageDialog(GuiForm.this, errorMessage);
                }
            }
        };
    }

    /**
     * Expects exactly two comma-separated numbers, latitude first. Anything else returns null.
     */
    private Coordinate getEnteredGPSCoordinate() {
        String latLonCoordinate = gpsCoordinateTextField.getText();
        // Fields are trimmed, so " -34.1 , 152.3" parses, while "1,2,3" or "abc,2" yields null.
        List<String> fields = Splitter.on(",").trimResults().splitToList(latLonCoordinate);
        if (fields.size() != 2 || Doubles.tryParse(fields.get(0)) == null || Doubles.tryParse(fields.get(1)) == null) {
            return null;
        }
        double latitude = Double.parseDouble(fields.get(0));
        double longitude = Double.parseDouble(fields.get(1));
        return new CoordinateImpl(latitude, longitude);
    }

    private Action getConvertMinecraftToGPSAction() {
        return new AbstractAction("Convert x,y to lat,lng --->") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ElvisWorldGenerator generator = elvisWorldGenerator;
                if (generator == null) {
                    return;
                }
                String xyCoordinate = minecraftCoordinateTextField.getText();
                List<String> fields = Splitter.on(",").trimResults().splitToList(xyCoordinate);
                String errorMessage = null;
                // Ints.tryParse accepts only whole numbers, so "5600.5,324" gets the format
                // message.
                if (fields.size() != 2 || Ints.tryParse(fields.get(0)) == null || Ints.tryParse(fields.get(1)) == null) {
                    errorMessage = "Enter minecraft coordinates in format x,y e.g. \"5600,324\"";
                } else {
                    int x = Integer.parseInt(fields.get(0));
                    int y = Integer.parseInt(fields.get(1));
                    // A null result means the generator could not translate the point and is
                    // reported as an error.
                    Coordinate result = generator.translateMinecraftCoordinateToGPS(x, y);
                    if (result != null) {
                        minecraftCoordinateResult.setText(result.toString());
                    } else {
                        errorMessage = "Could not translate coordinate";
                    }
                }
                if (errorMessage != null) {
                    JOptionPane.showMessageDialog(GuiForm.this, errorMessage);
                }
            }
        };
    }

    private AbstractAction getSetToMinecraftFolderAction() {
        return new AbstractAction("Set to Minecraft Folder") {
            @Override
            public void actionPerformed(ActionEvent e) {
                String folder = System.getenv("APPDATA");
                // Builds the saves folder under the APPDATA directory with a Windows separator;
                // the choice is also saved as a preference.
                File minecraftFolder = new File(folder,".minecraft\\saves");
                setOutputFolder(minecraftFolder);
            }
        };
    }

    private void readExistingPreferences() {
        // The saved input folder only becomes the chooser's start folder; it is not put in the
        // field or validated at startup.
        if (!preferences.get(PREFERENCES_INPUTFOLDER, "").equals("")) {
            previousInputFolder = new File(preferences.get(PREFERENCES_INPUTFOLDER, ""));
        }
        if (!preferences.get(PREFERENCES_OUTPUTFOLDER,"").equals("")) {
            // The saved output folder is restored into the field and written back to preferences
            // by setOutputFolder.
            setOutputFolder(new File(preferences.get(PREFERENCES_OUTPUTFOLDER, "")));
        }
    }

    private void setOutputFolder(File folder) {
        outputFolderField.setText(folder.getAbsolutePath());
        previousOutputFolder = folder;
        preferences.put(PREFERENCES_OUTPUTFOLDER, folder.getAbsolutePath());
    }

    private void setInputFolder(File folder) {
        inputFolderField.setText(folder.getAbsolutePath());
        previousInputFolder = folder;
        preferences.put(PREFERENCES_INPUTFOLDER, folder.getAbsolutePath());
        // Validation builds a generator from the folder's files, so it runs off the event thread
        // to keep the window responsive.
        new Thread(() -> validateInputFolder(folder)).start();
    }

    private boolean validateAllInputs() {
        String errorMessage = null;
        JTextField errorField = null;
        // Checks run in order and only the first failure is reported, with focus moved to the
        // field at fault.
        if (inputFolderField.getText().trim().equals("")) {
            errorMessage = "Please choose an input folder";
            errorField = inputFolderField;
        } else if (outputFolderField.getText().trim().equals("")) {
            errorMessage = "Please choose an output folder";
            errorField = outputFolderField;
        } else if (minecraftWorldNameField.getText().trim().equals("")) {
            errorMessage = "Please enter a Minecraft World Name";
            errorField = minecraftWorldNameField;
        } else if (!cellsizeField.getText().trim().equals("")
                && !isIntegerString(cellsizeField.getText().trim())) {
            errorMessage = "Cell size must be a positive integer";
            errorField = cellsizeField;
        }
        if (errorMessage != null) {
            String finalErrorMessage = errorMessage;
            JTextField finalErrorField = errorField;
            // This runs on the generation thread, so the dialog and focus change are posted to the
            // event thread.
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(this, finalErrorMessage,
                        "There is a problem", JOptionPane.ERROR_MESSAGE);
                finalErrorField.requestFocusInWindow();
            });
            return false;
        }
        // Revalidating also replaces the shared generator with a fresh one built from the current
        // folder.
        return validateInputFolder(new File(inputFolderField.getText().trim()));
    }

    private boolean isIntegerString(String value) {
        try{
            int number = Integer.parseInt(value);
            return number>0;
        }catch(NumberFormatException e){
            return false;
        }
    }

    private boolean validateInputFolder(File folder) {
        // Clears the generator and area first, so the preview blanks and conversion is disabled
        // while the folder is checked.
        elvisWorldGenerator = null;
        areaCalculator = null;
        updateMapImage();
        updateConversionControls();
        try{
            // Returns a message describing what is wrong with the folder, or null when it can be
            // used.
            String errorMessage = ElvisWorldGenerator.validateDirectoryWithFiles(folder, false);
            if (errorMessage != null) {
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(this, errorMessage,
                            "There is a problem", JOptionPane.ERROR_MESSAGE);
                });
                return false;
            }
            // -1 means no cell size override, as in the generate action.
            elvisWorldGenerator = new ElvisWorldGenerator(folder, false, -1);
            updateMapImage();
            updateConversionControls();
            return true;
        }catch(IOException e){
            e.printStackTrace();
        }
        return false;
    }

    private static void setLookAndFeel() {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                // Nimbus is preferred; if it is absent or fails to load, the platform's system
                // look and feel is set instead.
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    return;
                }
            }
        } catch (Exception e) {
            // If Nimbus is not available, you can set the GUI to another look and feel.
            e.printStackTrace();
        }
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
    }

    private Action getGenerateWorldAction() {
        return new AbstractAction("Generate Minecraft World") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // All generation work runs on this thread so the window stays responsive while the
                // world is built and saved.
                new Thread(() -> {
                    BufferedReader reader=null;
                    try {
                        // The button stays disabled for the whole run; the finally block
                        // re-enables it even when validation fails early.
                        goButton.setEnabled(false);
                        goButton.setToolTipText("World generation in progress. Please wait...");
                        if (!validateAllInputs()) {
                            return;
                        }
                        PipedInputStream inputStream = new PipedInputStream();
                        // Text printed here is written into the pipe and read back from
                        // inputStream by the reader thread.
                        PrintStream printStream = createPrintStream(inputStream);
                        reader=new BufferedReader(new InputStreamReader(inputStream));
                        Thread readerThread = createReaderThread(reader);
                        // The reader must be started before generation writes, as a piped stream
                        // blocks its writer once its buffer is full.
                        readerThread.start();
                        int cellSizeOverride = -1;
                        String cellSizeString = cellsizeField.getText().trim();
                        if (!cellSizeString.equals("")) {
                            cellSizeOverride = Integer.parseInt(cellSizeString);
                        }
                        // Built again with the chosen options, replacing the generator left by
                        // validation.
                        ElvisWorldGenerator generator = new ElvisWorldGenerator(new File(inputFolderField.getText().trim()), changeOneMetreToTwoMetre, cellSizeOverride);
                        // Published before createWorld runs, so the preview and conversion actions
                        // use this generator from here on.
                        elvisWorldGenerator = generator;
                        generator.setOutputWriter(printStream);
                        String worldName = minecraftWorldNameField.getText().trim();
                        World world = generator.createWorld(worldName);
                        // Goes to the console, not the progress area; only printStream is shown
                        // there.
                        System.out.println("Created WORLD");
                        updateMapImage();
                        // The translator may only exist after createWorld, so the conversion
                        // controls are refreshed here.
                        updateConversionControls();
                        world.setOutputPrintStream(printStream);
                        world.save(new File(outputFolderField.getText().trim()));
                        System.out.println("Saved WORLD");
                        JOptionPane.showMessageDialog(GuiForm.this,
                                "Finished creating world \"" + worldName + "\"");
                    } catch (IOException ex) {
                        JOptionPane.showMessageDialog(GuiForm.this, "Error: " + ex.getMessage());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }finally{
                        goButton.setEnabled(true);
                        goButton.setToolTipText("");
                        try{
                            if(reader!=null) {
                                // Closing the reader closes the piped input that the reader thread
                                // reads from.
                                reader.close();
                            }
                        }catch(IOException ex){
                            ex.printStackTrace();
                        }
                    }
                }).start();
            }
        };
    }

    private void updateMapImage() {
        BufferedImage image;
        // Read once, since another thread may replace or clear the field while the image is built.
        ElvisWorldGenerator generator = elvisWorldGenerator;
        if (generator == null) {
            image = new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_ARGB);
        } else {
            image = generator.createImage();
        }
        updateImageWithArea(image, areaCalculator);
        mapImage.setImage(image);
        // Resets the zoom so the new image fits the panel.
        mapImage.getZoomModel().zoomToScreen();
        mapImage.zoomChanged();
        mapImage.repaint();
    }

    private void updateImageWithArea(BufferedImage image, AreaCalculator areaCalculator) {
        if (areaCalculator == null) {
            return;
        }

        boolean[][] inArea = areaCalculator.getInArea();
        // Grid cells per image pixel: a 2000-wide grid on a 1000-wide image gives 2, so cell
        // (500,300) darkens pixel (250,150).
        double scale = ((double) inArea.length) / image.getWidth(); // we assume square for now
        for (int x = 0; x < inArea.length; x++) {
            for (int y = 0; y < inArea[0].length; y++) {
                if(inArea[x][y]){
                    try{
                        image.setRGB((int)(x / scale), (int)(y / scale), Color.BLACK.getRGB());
                    }catch(ArrayIndexOutOfBoundsException e){
                        // pixels outside the image are skipped
                    }
                }
            }
        }
    }

    private PrintStream createPrintStream(PipedInputStream inputStream) {
        try {
            OutputStream outputStream = new PipedOutputStream(inputStream);
            return new PrintStream(outputStream);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Returns null when the pipe cannot be connected.
        return null;
    }

    private Thread createReaderThread(BufferedReader reader) {
        Thread readerThread = new Thread(() -> {
            try {
                while (true) {
                    String line = reader.readLine();
                    // Each line is appended on the event thread, as Swing text components are
                    // updated there.
                    SwingUtilities.invokeLater(() -> {
                        progressDisplay.append(line);
                        progressDisplay.append(System.lineSeparator());
                    });
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        });
        // A daemon thread, so this endless read loop does not keep the program running after the
        // window closes.
        readerThread.setDaemon(true);
        return readerThread;
    }

    private Action getChooseOutputFolderAction() {
        return new AbstractAction("Choose") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The chooser opens at the last folder picked, or at the default folder if there
                // is none.
                File directory = chooseFolder(previousOutputFolder);
                if (directory == null) {
                    return;
                }
                setOutputFolder(directory);
            }
        };
    }

    private Action getChooseInputFolderAction() {
        return new AbstractAction("Choose") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                File directory = chooseFolder(previousInputFolder);
                if (directory == null) {
                    return;
                }
                // Picking an input folder also saves it and starts validation in the background.
                setInputFolder(directory);
            }
        };
    }

    private File chooseFolder(File startFolder) {
        JFileChooser fileChooser = new JFileChooser(startFolder);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int response = fileChooser.showDialog(this, "Choose Folder");
        // Cancel or closing the dialog returns null, and the callers then leave their fields
        // unchanged.
        if (response != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return fileChooser.getSelectedFile();
    }

    public static void main(String[] args) {
        // Set before the frame is built so every component is created with the chosen look and
        // feel.
        setLookAndFeel();
        GuiForm form = new GuiForm();
        form.setVisible(true);
    }
}
