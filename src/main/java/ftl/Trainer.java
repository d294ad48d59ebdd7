/*
 * Edits five resource values in a game's continue.sav file through a small Swing window. Load
 * reads the file into the shared data buffer, moves the shared index cursor past the ship header
 * and crew list, then reads five consecutive little-endian ints into the table rows. Save re-reads
 * the file, moves to the same spot and overwrites those ints with the typed values. Backup and
 * Restore copy continue.sav and prof.sav to and from .backup copies, each pass going through the
 * same data buffer.
 */
package ftl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

public class Trainer extends JFrame {

    /**
     * Parallel to newValuesText: row k of each list belongs to the k-th addValue call, and that
     * order must match the order of the ints in the file.
     */
    private ArrayList<JLabel> oldValuesLabel = new ArrayList<JLabel>();
    private ArrayList<JTextField> newValuesText = new ArrayList<JTextField>();

    // The data of the savegame file.
    private byte [] data;

    Trainer() {

        setTitle("FTL Trainer");
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) { e.printStackTrace(); }

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Build the GUI.
        Container c = getContentPane();
        // Six rows are one header row plus five value rows. The negative gaps overlap neighbouring
        // cells by one pixel, so their line borders merge into single lines.
        JPanel p = new JPanel(new GridLayout(6, 3, -1, -1));
        c.setLayout(new BorderLayout());

        p.add(framed(new JLabel("")));
        p.add(framed(new JLabel("old")));
        p.add(framed(new JLabel("new")));

        addValue(p, "Hull");
        addValue(p, "Fuel");
        addValue(p, "Drone Parts");
        addValue(p, "Missiles");
        addValue(p, "Scrap");
        c.add(BorderLayout.CENTER, p);

        JPanel buttons = new JPanel(new GridLayout(1, 0));
        buttons.add(newButton("onLoad", "Load"));
        buttons.add(newButton("onSave", "Save"));
        buttons.add(newButton("onBackup", "Backup"));
        buttons.add(newButton("onRestore", "Restore"));
        c.add(BorderLayout.SOUTH, buttons);

        pack();

        setVisible(true);

    }

    /**
     * Adds one table row of three cells, registering the label and the field at the same list
     * position.
     */
    private void addValue(JPanel p, String name) {
        p.add(framed(new JLabel(name)));
        JLabel oldValue = new JLabel("", JLabel.LEADING);
        oldValuesLabel.add(oldValue);
        p.add(framed(oldValue));
        JTextField newValue = new JTextField("", 10);
        newValuesText.add(newValue);
        p.add(framed(newValue));
    }

    /**
     * The empty border pads the component inside, and the wrapping panel draws the black cell
     * outline.
     */
    private JComponent framed(JComponent c) {
        c.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        JPanel p = new JPanel(new GridLayout(1, 1));
        p.add(c);
        p.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        return p;
    }

    // Creates a button that invokes the public method of the given name when pressed.
    private JButton newButton(final String method, String label) {
        JButton b = new JButton(label);
        b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    try {
                       // getMethod needs a public method with no parameters, which is why the on*
                       // handlers are public. Exceptions they throw arrive wrapped by invoke, so
                       // getCause() yields the original message.
                       Trainer.this.getClass().getMethod(method).invoke(Trainer.this);
                   } catch (Exception e) {
                       JOptionPane.showMessageDialog(Trainer.this, "Error: " + e.getCause().getMessage());
                       e.printStackTrace();
                   }
                }
            }
        );
        return b;
    }

    private String getGamePath() {
        JFileChooser chooser = new JFileChooser();
        FileSystemView fileSystemView = chooser.getFileSystemView();
        // On Windows the default directory is usually Documents, elsewhere the home folder. Java
        // takes forward slashes on every system.
        return fileSystemView.getDefaultDirectory().getAbsolutePath()
               + "/My Games/FasterThanLight";
    }

    private String getGameFilename() {
        return getGamePath() + "/continue.sav";
    }

    private String getGameBackupFilename() {
        return getGamePath() + "/continue.sav.backup";
    }

    private String getProfFilename() {
        return getGamePath() + "/prof.sav";
    }

    private String getProfBackupFilename() {
        return getGamePath() + "/prof.sav.backup";
    }

    public void loadFile(String filename) throws Exception {
        File file = new File(filename);
        // The buffer is sized from the file's length, so data always mirrors the whole file just
        // read.
        int size = (int)file.length();
        data = new byte[size];

        FileInputStream in = new FileInputStream(file);
        in.read(data);
        in.close();
    }

    public void saveFile(String filename) throws Exception {
        File file = new File(filename);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /**
     * Shared read/write cursor into data; getInt, setInt and getString each advance it by the
     * bytes they consume.
     */
    private int index = 0;
    // Reads a little-endian 32-bit integer at the current index.
    private int getInt() {
        // Example: bytes 2C 01 00 00 give 0x2C | 0x01<<8 = 300. The final cast keeps the low 32
        // bits.
        long result = data[index++] & 0xff;
        result |= ((data[index++] & 0xff) << 8);
        result |= ((data[index++] & 0xff) << 16);
        result |= ((data[index++] & 0xff) << 24);
        return (int)result;
    }

    // Writes a little-endian 32-bit integer at the current index.
    private void setInt(int i) {
        // Low byte first, so 300 is written as 2C 01 00 00, the exact inverse of getInt.
        data[index++] = (byte)(i & 0xff);
        i >>= 8;
        data[index++] = (byte)(i & 0xff);
        i >>= 8;
        data[index++] = (byte)(i & 0xff);
        i >>= 8;
        data[index++] = (byte)(i & 0xff);
        i >>= 8;
    }

    /**
     * A string is a 32-bit length followed by that many bytes, each turned into one char.
     */
    private String getString() {
        int len = getInt();
        String result = "";
        for (int i = 0; i < len; i++) {
            result += (char)data[index++];
        }
        return result;
    }

    // Moves the index past the ship header and the crew list to the resource values.
    private void skipHeader() {
        String search = "PLAYER_SHIP_";
        index = 0;
        // The scan does not stop at a match, so the last occurrence wins. With no match, index
        // stays 0.
        for (int i = 0; i <= data.length - search.length(); i++) {
            boolean found = true;
            for (int j = 0; j < search.length(); j++) {
                if (data[i + j] != search.charAt(j)) {
                    found = false;
                    break;
                }
            }
            if (found) {
                // Takes the byte four positions before the match, the low byte of the length
                // prefix that getString would read. Example: a match at 100 with that byte 16 sets
                // index to 116, just past the string.
                index = i + data[i - 4];
            }
        }
        // Two strings, then a crew count, then two strings per crew member must be skipped to
        // reach the first resource value.
        getString();
        getString();
        int crewNumber = getInt();
        for (int i = 0; i < crewNumber; i++) {
            getString();
            getString();
        }
    }

    public void onLoad() throws Exception {
        loadFile(getGameFilename());
        skipHeader();

        // Reads five ints in row order and shows each both as the old value and as the editable
        // default.
        for (int i = 0; i < oldValuesLabel.size(); i++) {
            JLabel old = oldValuesLabel.get(i);
            String value = "" + getInt();
            old.setText(value);
            JTextField n = newValuesText.get(i);
            n.setText(value);
        }
    }

    public void onSave() throws Exception {
        // Backup and Restore leave other bytes in data, so the savegame is read again.
        loadFile(getGameFilename());
        skipHeader();

        for (int i = 0; i < oldValuesLabel.size(); i++) {
            JTextField n = newValuesText.get(i);
            // If a field is not a whole number, parseInt throws before saveFile, so the file on
            // disk is left unchanged.
            setInt(Integer.parseInt(n.getText()));
        }

        saveFile(getGameFilename());
    }

    public void onBackup() throws Exception {
        // Each copy overwrites data, so the resource values loaded earlier are no longer in
        // memory.
        loadFile(getGameFilename());
        saveFile(getGameBackupFilename());

        loadFile(getProfFilename());
        saveFile(getProfBackupFilename());
    }

    public void onRestore() throws Exception {
        // Restore is the reverse copy, overwriting both live files with their backups.
        loadFile(getGameBackupFilename());
        saveFile(getGameFilename());

        loadFile(getProfBackupFilename());
        saveFile(getProfFilename());
    }

    public static void main(String[] args) {
        new Trainer();
    }
}
