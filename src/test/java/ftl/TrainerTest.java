/*
 * Tests the trainer window end to end: it points user.home at a temporary folder, writes a
 * savegame and a profile there, builds a fresh Trainer, presses its buttons and compares the
 * on-screen cells and the files on disk. Widgets are located by their visible text. find walks the
 * component tree, cell steps from a row's label to the cells beside it in the grid, and press
 * clicks a button found that way. Each test gets new files and a new window, which tearDown
 * disposes.
 */
package ftl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class TrainerTest {

    private static final String[] ROWS = {"Hull", "Fuel", "Drone Parts", "Missiles", "Scrap"};
    private static final int[] VALUES = {30, 16, 2, 8, 300};
    /**
     * The tests only compare the profile byte for byte, so its contents carry no meaning.
     */
    private static final byte[] PROFILE = {4, 0, 0, 0, 1, 2, 3, 4};

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    // A failing button opens a modal dialog, which would wait for ever.
    @Rule
    public Timeout timeout = Timeout.seconds(20);

    private Trainer trainer;

    @Before
    public void setUp() throws Exception {
        // This must run before the files are written and before the Trainer is built, so that
        // file() and the window both work under the temporary root instead of the real home
        // folder.
        System.setProperty("user.home", home.getRoot().getPath());
        write("continue.sav", savegame(VALUES));
        write("prof.sav", PROFILE);
        trainer = new Trainer();
    }

    @After
    public void tearDown() {
        trainer.dispose();
    }

    @Test
    public void loadShowsTheValuesInBothColumns() {
        press("Load");
        for (int i = 0; i < ROWS.length; i++) {
            // The row name is the assertion message, so a failure names the row. Column 1 is the
            // old-value label and field() gives the column-2 text field.
            assertEquals(ROWS[i], "" + VALUES[i], ((JLabel) cell(ROWS[i], 1)).getText());
            assertEquals(ROWS[i], "" + VALUES[i], field(ROWS[i]).getText());
        }
    }

    @Test
    public void saveWritesTheNewValues() throws Exception {
        press("Load");
        field("Fuel").setText("99");
        // 70000 does not fit in 16 bits, so this checks that values are written back as full
        // four-byte ints.
        field("Scrap").setText("70000");
        press("Save");
        assertArrayEquals(savegame(30, 99, 2, 8, 70000), read("continue.sav"));
    }

    @Test
    public void saveWithAFieldThatIsNoNumberWritesNothing() throws Exception {
        press("Load");
        field("Hull").setText("10");
        field("Missiles").setText("many");
        // onSave is called directly rather than through press, so the exception reaches
        // assertThrows instead of a modal dialog. The next assertion shows that the valid Hull
        // edit was not written either.
        assertThrows(NumberFormatException.class, trainer::onSave);
        assertArrayEquals(savegame(VALUES), read("continue.sav"));
    }

    @Test
    public void saveAfterBackupWritesTheSavegame() throws Exception {
        press("Load");
        press("Backup");
        field("Scrap").setText("999");
        press("Save");
        assertArrayEquals(savegame(30, 16, 2, 8, 999), read("continue.sav"));
        // Saving must leave the profile untouched.
        assertArrayEquals(PROFILE, read("prof.sav"));
    }

    @Test
    public void backupCopiesBothFiles() throws Exception {
        press("Backup");
        assertArrayEquals(savegame(VALUES), read("continue.sav.backup"));
        assertArrayEquals(PROFILE, read("prof.sav.backup"));
    }

    @Test
    public void restorePutsTheBackupsBack() throws Exception {
        press("Backup");
        // Both files are overwritten after the backup, so Restore has something to undo.
        write("continue.sav", savegame(1, 2, 3, 4, 5));
        write("prof.sav", new byte[] {9});
        press("Restore");
        assertArrayEquals(savegame(VALUES), read("continue.sav"));
        assertArrayEquals(PROFILE, read("prof.sav"));
    }

    // A savegame as the game lays it out: the ship id stands in the header and again where the
    // ship starts, then names, crew, the five values and later data.
    private static byte[] savegame(int... values) {
        // The layout takes 138 bytes with five values, which fits in 200. copyOf then trims the
        // buffer to the written position.
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(2);
        putString(b, "PLAYER_SHIP_HARD");
        b.putInt(7);
        for (String s : new String[] {"PLAYER_SHIP_HARD", "The Kestrel", "kestrel"}) {
            putString(b, s);
        }
        b.putInt(2);
        for (String s : new String[] {"human", "Ellen", "engi", "Turzil"}) {
            putString(b, s);
        }
        for (int v : values) {
            b.putInt(v);
        }
        b.putInt(-1);
        return Arrays.copyOf(b.array(), b.position());
    }

    private static void putString(ByteBuffer b, String s) {
        // The prefix counts chars, which equals the byte count only because every string here is
        // ASCII.
        b.putInt(s.length());
        b.put(s.getBytes());
    }

    // The game's folder under the test's home folder.
    private File file(String name) {
        return new File(home.getRoot(), "My Games/FasterThanLight/" + name);
    }

    private void write(String name, byte[] bytes) throws Exception {
        // Creates My Games/FasterThanLight on the first write.
        file(name).getParentFile().mkdirs();
        Files.write(file(name).toPath(), bytes);
    }

    private byte[] read(String name) throws Exception {
        return Files.readAllBytes(file(name).toPath());
    }

    private void press(String label) {
        ((AbstractButton) find(trainer.getContentPane(), label)).doClick();
    }

    private JTextField field(String row) {
        return (JTextField) cell(row, 2);
    }

    // The cell in the given column, 1 for old and 2 for new, of the row with the given name.
    private JComponent cell(String row, int column) {
        Component frame = find(trainer.getContentPane(), row).getParent();
        Container grid = frame.getParent();
        int i = Arrays.asList(grid.getComponents()).indexOf(frame);
        // The grid's children run row by row. If the row's label frame is child i, column 1 is
        // child i+1 and column 2 is child i+2. Each cell is a container whose first child is the
        // widget.
        return (JComponent) ((Container) grid.getComponent(i + column)).getComponent(0);
    }

    // Finds the button or label with the given text anywhere below c.
    private static JComponent find(Container c, String text) {
        for (Component child : c.getComponents()) {
            // && binds tighter than ||, so each type test is paired with its own text check.
            if (child instanceof AbstractButton && ((AbstractButton) child).getText().equals(text)
                    || child instanceof JLabel && ((JLabel) child).getText().equals(text)) {
                return (JComponent) child;
            }
            // The search is depth-first, so the first match in component order wins.
            if (child instanceof Container) {
                JComponent found = find((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // With no match this returns null, and press or cell then fails with a
        // NullPointerException.
        return null;
    }
}
