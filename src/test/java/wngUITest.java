import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class wngUITest {

    @AfterEach
    void closeWindows() {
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

    /** Starts the installer as a user does and waits for its window to show. */
    static wngUI open() throws Exception {
        wngUI.main(new String[0]);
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
        return labels.get(labels.size() - 1).getText();
    }

    static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }
}
