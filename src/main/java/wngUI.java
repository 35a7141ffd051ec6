/*
 * Builds a fixed-size Swing window whose one button runs an install in the background. The install
 * reads a download URL from a text file on the configured host, downloads that zip to a temp file
 * and extracts it to a temp folder, then copies every .jar it finds into an OS-specific mods
 * directory under the user's home. The worker thread changes the status text only through
 * updateStatus, which queues each change on the event thread. The button stays disabled from the
 * click until the finally block re-enables it.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class wngUI extends JFrame {
    private JButton installButton;
    private JProgressBar progressBar;
    private JLabel statusLabel;
    private JLabel titleLabel;
    private JLabel imageLabel;

    /**
     * Shared palette. Every nested panel is given MC_BACKGROUND so no panel shows its default
     * look-and-feel colour behind the root.
     */
    private static final Color MC_DARK_GRAY = new Color(55, 55, 55);
    private static final Color MC_BUTTON_GREEN = new Color(86, 168, 25);
    private static final Color MC_BACKGROUND = new Color(25, 25, 26);
    private static final Color MC_STATUS_COLOR = new Color(220, 220, 220);
    /**
     * Base URL for logo.png and modpackurl.txt, overridable with -Dmodpack.host. Paths are
     * appended with a leading slash, so the value should not end with one.
     */
    private static final String MODPACK_HOST = System.getProperty("modpack.host", "http://modpack-host.example");

    /**
     * Lays out the title and logo in a header at NORTH, and a three-row grid of button, progress
     * bar and status at CENTER. The frame is shown at the end, so main creates it on the event
     * thread.
     */
    public wngUI() {
        setTitle("WorldNG Modpack Installer");
        setSize(600, 400);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setResizable(false);

        JPanel rootPanel = new JPanel(new BorderLayout(15, 15));
        rootPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
        rootPanel.setBackground(MC_BACKGROUND);

        titleLabel = new JLabel("WorldNG Modpack");
        titleLabel.setFont(new Font("Arial", Font.BOLD, 32));
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);

        imageLabel = new JLabel();
        try {
            // The logo is fetched synchronously while the window is built; if building the URL or
            // image throws, a green text label replaces the icon.
            URL imageUrl = new URL(MODPACK_HOST + "/logo.png");
            Image img = new ImageIcon(imageUrl).getImage();
            Image scaledImg = img.getScaledInstance(200, 120, Image.SCALE_SMOOTH);
            ImageIcon icon = new ImageIcon(scaledImg);
            imageLabel.setIcon(icon);
        } catch (Exception e) {
            imageLabel.setText("WorldNG");
            imageLabel.setForeground(MC_BUTTON_GREEN);
            imageLabel.setFont(new Font("Arial", Font.BOLD, 24));
        }
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // GridLayout gives the three rows equal height. Each widget sits in a centred FlowLayout
        // panel so its preferred size (300x50 button, 500x30 bar) is kept instead of stretched.
        JPanel contentPanel = new JPanel(new GridLayout(3, 1, 10, 15));
        contentPanel.setBackground(MC_BACKGROUND);

        installButton = new JButton("INSTALLER LE MODPACK");
        installButton.setFont(new Font("Arial", Font.BOLD, 16));
        installButton.setBackground(MC_BUTTON_GREEN);
        installButton.setForeground(Color.WHITE);
        installButton.setFocusPainted(false);
        installButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        installButton.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
        installButton.setPreferredSize(new Dimension(300, 50));

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBackground(MC_BACKGROUND);
        buttonPanel.add(installButton);

        progressBar = new JProgressBar();
        progressBar.setPreferredSize(new Dimension(500, 30));
        progressBar.setBackground(MC_DARK_GRAY);
        progressBar.setForeground(MC_BUTTON_GREEN);
        progressBar.setBorderPainted(false);

        JPanel progressPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        progressPanel.setBackground(MC_BACKGROUND);
        progressPanel.add(progressBar);

        statusLabel = new JLabel("Prêt à installer.");
        statusLabel.setFont(new Font("Arial", Font.BOLD, 14));
        statusLabel.setForeground(MC_STATUS_COLOR);
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        statusPanel.setBackground(MC_BACKGROUND);
        statusPanel.add(statusLabel);

        contentPanel.add(buttonPanel);
        contentPanel.add(progressPanel);
        contentPanel.add(statusPanel);

        JPanel headerPanel = new JPanel(new BorderLayout(10, 10));
        headerPanel.setBackground(MC_BACKGROUND);
        headerPanel.add(titleLabel, BorderLayout.NORTH);
        headerPanel.add(imageLabel, BorderLayout.CENTER);

        rootPanel.add(headerPanel, BorderLayout.NORTH);
        rootPanel.add(contentPanel, BorderLayout.CENTER);

        // Disabling the button before the thread starts stops a second click from launching a
        // parallel install.
        installButton.addActionListener(e -> {
            installButton.setEnabled(false);
            new Thread(this::downloadAndInstall).start();
        });

        add(rootPanel);
        setVisible(true);
    }

    /**
     * Runs on a plain worker thread, so network and disk work don't freeze the window. Steps run
     * strictly in order, and an exception at any step skips all later steps.
     */
    private void downloadAndInstall() {
        try {
            // Start time for the elapsed seconds shown in the success message.
            long startTime = System.currentTimeMillis();

            updateStatus("Étape 1 : Lecture de l'URL distante...");
            progressBar.setIndeterminate(true);
            URL remoteUrl = new URL(MODPACK_HOST + "/modpackurl.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(remoteUrl.openStream()));
            // Only the first line of modpackurl.txt is used, trimmed; a blank line trips the
            // empty-URL check below.
            String modpackZipUrl = reader.readLine().trim();
            reader.close();
            if (modpackZipUrl.isEmpty()) throw new RuntimeException("L'URL du modpack est vide.");

            updateStatus("Téléchargement du modpack...");
            InputStream in = new URL(modpackZipUrl).openStream();
            // createTempFile already creates an empty file, so the copy needs REPLACE_EXISTING or
            // Files.copy would fail because the target exists.
            Path tempZipPath = Files.createTempFile("modpack", ".zip");
            Files.copy(in, tempZipPath, StandardCopyOption.REPLACE_EXISTING);
            in.close();

            updateStatus("Extraction en cours...");
            progressBar.setIndeterminate(false);
            // Progress uses fixed milestones rather than measured work: 20 when extraction starts,
            // 70 before copying, 100 on success.
            progressBar.setValue(20);
            Path extractedFolder = Files.createTempDirectory("modpack_extract");
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(tempZipPath.toFile()))) {
                ZipEntry entry;
                int totalFiles = 0;
                while ((entry = zis.getNextEntry()) != null) {
                    // Entry names resolve against the extraction folder, so a/b.jar becomes a
                    // nested file. The check below compares the normalized path, so a name like
                    // ../x.jar normalizes outside the folder and is skipped.
                    File extractedFile = new File(extractedFolder.toFile(), entry.getName());
                    // Skip entries whose path would land outside the extraction folder
                    if (!extractedFile.toPath().normalize().startsWith(extractedFolder)) {
                        zis.closeEntry();
                        continue;
                    }
                    if (entry.isDirectory()) extractedFile.mkdirs();
                    else {
                        // Parent folders are created here because a zip may list a file without a
                        // separate directory entry before it.
                        new File(extractedFile.getParent()).mkdirs();
                        Files.copy(zis, extractedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        // Only files are counted, so a zip holding only folders fails the check
                        // after the loop.
                        totalFiles++;
                        updateStatus("Extraction : " + entry.getName());
                    }
                    zis.closeEntry();
                }
                if (totalFiles == 0) throw new RuntimeException("Aucun fichier n'a été extrait du zip.");
            }

            updateStatus("Détection du système...");
            // Matching is by substring on the lowercased name. For example "windows 11" contains
            // "win" and "mac os x" contains "mac"; any other name falls to the dot-folder path
            // under home.
            String os = System.getProperty("os.name").toLowerCase();
            String userHome = System.getProperty("user.home");
            Path targetModsPath;
            if (os.contains("win"))
                targetModsPath = Paths.get(userHome, "AppData", "Roaming", ".minecraft", "mods");
            else if (os.contains("mac"))
                targetModsPath = Paths.get(userHome, "Library", "Application Support", "minecraft", "mods");
            else
                targetModsPath = Paths.get(userHome, ".minecraft", "mods");

            // createDirectories does nothing if the folder already exists.
            Files.createDirectories(targetModsPath);
            progressBar.setValue(70);
            updateStatus("Copie des mods dans " + targetModsPath.toString());

            int copiedFiles = 0;
            try (Stream<Path> stream = Files.walk(extractedFolder)) {
                // Casting the stream's iterator method to Iterable allows a for-each, so
                // Files.copy can throw its checked IOException, which a forEach lambda could not.
                for (Path file : (Iterable<Path>) stream.filter(Files::isRegularFile)::iterator) {
                    if (file.toString().toLowerCase().endsWith(".jar")) {
                        // The folder structure is flattened and only the file name is kept. Two
                        // a.jar files in different subfolders end as one, the later in walk order
                        // winning. Same-named files already in the mods folder are overwritten;
                        // other files there are left alone.
                        Files.copy(file, targetModsPath.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        copiedFiles++;
                        updateStatus("Copie de : " + file.getFileName());
                    }
                }
            }
            if (copiedFiles == 0)
                throw new RuntimeException("Aucun fichier n'a été copié dans le dossier mods.");

            progressBar.setValue(100);
            long endTime = System.currentTimeMillis();
            // Integer division truncates, so 2900 ms shows as 2 sec.
            updateStatus("✅ Modpack installé avec succès en " + ((endTime - startTime)/1000) + " sec (" + copiedFiles + " fichiers)");

        } catch (Exception e) {
            // Every failure lands here, whether network, I/O or one of the RuntimeExceptions
            // thrown above. The stack trace goes to stderr and the message to the label.
            e.printStackTrace();
            updateStatus("❌ Échec de l'installation : " + e.getMessage());
        } finally {
            // Runs on success and failure alike. It is queued after the status updates posted
            // earlier, so it runs on the event thread once those have been applied.
            SwingUtilities.invokeLater(() -> installButton.setEnabled(true));
        }
    }

    /**
     * Called from the worker thread. Each text change is queued on the event thread in call order,
     * so the last message queued is the one left showing.
     */
    private void updateStatus(String text) {
        SwingUtilities.invokeLater(() -> statusLabel.setText(text));
    }

    public static void main(String[] args) {
        try {
            // If the system look and feel can't be set, the error is only printed and the default
            // look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Constructing the frame on the event thread keeps all initial Swing work on that thread.
        SwingUtilities.invokeLater(wngUI::new);
    }
}
