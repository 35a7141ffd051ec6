/*
 * JUnit tests that drive the installer window end to end: each test starts it through main, finds
 * its button and labels by walking the Swing component tree, and reads the status label. A temp
 * folder acts as the modpack host through file: URLs given in a system property, and a per-test
 * temp folder replaces user.home so installs land there. install writes modpackurl.txt and a zip,
 * clicks the button, polls until it is enabled again, then returns the status. Frames are disposed
 * and user.home restored after every test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class wngUITest {
    static final String OS_NAME = System.getProperty("os.name");
    static final String USER_HOME = System.getProperty("user.home");
    /**
     * Prefix shared by every failure status asserted below.
     */
    static final String FAILED = "❌ Échec de l'installation : ";

    @TempDir
    static Path host;
    static String zipUrl;
    /** The os.name the install runs under; set only while it runs, once Swing has started. */
    static String os;
    @TempDir
    Path home;

    /** The modpack host is a folder of the test's, read through file: URLs. */
    @BeforeAll
    static void pointAtTestHost() {
        // A folder's URI ends with a slash, so the property holds the host without one.
        System.setProperty("modpack.host", host.toUri().toString().replaceAll("/$", ""));
        zipUrl = host.resolve("modpack.zip").toUri().toString();
    }

    @BeforeEach
    void useTestHome() {
        // modsFolderFollowsTheOs changes this static, so each test starts again from the real
        // value.
        os = OS_NAME;
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restore() {
        System.setProperty("user.home", USER_HOME);
        // Without this, a window left showing from an earlier test could be the one open()
        // returns.
        for (Frame frame : Frame.getFrames()) frame.dispose();
    }

    @Test
    void mainOpensTheInstallerWindow() throws Exception {
        wngUI frame = open();
        assertEquals("WorldNG Modpack Installer", frame.getTitle());
        JButton button = find(frame, JButton.class).get(0);
        assertEquals("INSTALLER LE MODPACK", button.getText());
        assertTrue(button.isEnabled());
        assertEquals("Prêt à installer.", statusOf(frame));
    }

    @Test
    void installCopiesOnlyTheJarsIntoTheModsFolder() throws Exception {
        // The .cfg entry is not a jar, hence the count of two.
        String status = install(zipUrl, "mods/a.jar", "mods/b.jar", "config/c.cfg");
        assertTrue(status.startsWith("✅ Modpack installé avec succès en "), status);
        assertTrue(status.endsWith(" (2 fichiers)"), status);
        assertEquals(Arrays.asList("a.jar", "b.jar"), mods(home.resolve(".minecraft/mods")));
    }

    @Test
    void installReportsWhatStopsIt() throws Exception {
        assertEquals(FAILED + "L'URL du modpack est vide.", install(" ", "mods/a.jar"));
        assertEquals(FAILED + "Aucun fichier n'a été extrait du zip.", install(zipUrl));
        assertEquals(FAILED + "Aucun fichier n'a été copié dans le dossier mods.", install(zipUrl, "config/c.cfg"));

        Path outside = Paths.get(System.getProperty("java.io.tmpdir"), "outside.jar");
        // Deleted first so the check below reflects this run only.
        Files.deleteIfExists(outside);
        // The entry's path leaves the mods folder; the count of one and the absent file show only
        // a.jar was copied.
        assertTrue(install(zipUrl, "../outside.jar", "mods/a.jar").endsWith(" (1 fichiers)"));
        assertFalse(Files.exists(outside));
        assertEquals(Arrays.asList("a.jar"), mods(home.resolve(".minecraft/mods")));
    }

    @Test
    void modsFolderFollowsTheOs() throws Exception {
        os = "Windows 10";
        install(zipUrl, "mods/a.jar");
        assertEquals(Arrays.asList("a.jar"), mods(home.resolve("AppData/Roaming/.minecraft/mods")));
        os = "Mac OS X";
        install(zipUrl, "mods/a.jar");
        assertEquals(Arrays.asList("a.jar"), mods(home.resolve("Library/Application Support/minecraft/mods")));
    }

    /** Puts modpackurl.txt and a zip of the given entries on the host, presses the install
     *  button of a newly started installer, and returns its status once the button is back. */
    static String install(String firstLine, String... entries) throws Exception {
        // The first line is the zip URL the installer reads; a blank line exercises the empty-URL
        // case.
        Files.writeString(host.resolve("modpackurl.txt"), firstLine + "\n");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(host.resolve("modpack.zip")))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                // Each entry holds its own name as bytes, so no entry is empty.
                zip.write(entry.getBytes());
            }
        }
        wngUI frame = open();
        JButton button = find(frame, JButton.class).get(0);
        // Set only around the click and wait, so the install sees the chosen OS while Swing itself
        // started under the real one.
        System.setProperty("os.name", os);
        SwingUtilities.invokeAndWait(button::doClick);
        // The button stays disabled while installing; this waits at most 400 × 50 ms = 20 s.
        for (int i = 0; i < 400 && !button.isEnabled(); i++) Thread.sleep(50);
        // Restored before the assertion so a timeout does not leave os.name changed.
        System.setProperty("os.name", OS_NAME);
        assertTrue(button.isEnabled(), "the install did not end");
        String status = statusOf(frame);
        frame.dispose();
        return status;
    }

    static List<String> mods(Path folder) {
        String[] names = folder.toFile().list();
        // Sorted because File.list gives no order.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** Starts the installer as a user does and waits for its window to show. */
    static wngUI open() throws Exception {
        wngUI.main(new String[0]);
        // Waits up to 200 × 50 ms = 10 s for the frame.
        for (int i = 0; i < 200; i++) {
            for (Frame frame : Frame.getFrames())
                if (frame instanceof wngUI && frame.isShowing()) return (wngUI) frame;
            Thread.sleep(50);
        }
        throw new AssertionError("the installer window did not show");
    }

    /** The status line: the last label of the window. */
    static String statusOf(wngUI frame) {
        List<JLabel> labels = find(frame, JLabel.class);
        // find returns labels in tree order, so this is the last one in the window.
        return labels.get(labels.size() - 1).getText();
    }

    /**
     * Depth-first, each child added before its own descendants, in getComponents order.
     */
    static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }
}
