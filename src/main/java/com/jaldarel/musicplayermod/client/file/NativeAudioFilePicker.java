/*
 * chooseAudioFile returns an incomplete future at once. A virtual thread checks for a display and
 * then blocks in invokeAndWait while showDialog runs the modal dialog on the event thread. The
 * dialog completes the future with an absolute, normalized path, with an empty Optional when
 * cancelled, or with the failure.
 */
package com.jaldarel.musicplayermod.client.file;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Opens the operating system's file picker without blocking the calling thread.
 *
 * <p>The modal AWT file dialog is started from a dedicated virtual thread and displayed on the AWT
 * Event Dispatch Thread. Headless sessions fail immediately, and the picker only lists files with a
 * supported audio or playlist extension.</p>
 */
public final class NativeAudioFilePicker {
    /**
     * Compared with the lowercased text after the last dot, so "Song.MP3" matches and "mix.tar.gz"
     * is judged by "gz".
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of(
            "mp3", "flac", "wav", "aac", "ogg", "opus", "webm", "mkv", "mp4", "m4a", "m3u", "pls");

    public CompletionStage<Optional<Path>> chooseAudioFile() {
        CompletableFuture<Optional<Path>> result = new CompletableFuture<>();
        // The caller's thread never waits on the dialog; only the virtual thread blocks.
        Thread.ofVirtual().name("minecraft-music-player-file-picker-", 0).start(() -> openOnAwtThread(result));
        return result;
    }

    private static void openOnAwtThread(CompletableFuture<Optional<Path>> result) {
        if (GraphicsEnvironment.isHeadless()) {
            result.completeExceptionally(
                    new IllegalStateException("A native file picker is unavailable in a headless environment"));
            return;
        }

        try {
            // Exceptions thrown inside showDialog arrive here wrapped in
            // InvocationTargetException.
            EventQueue.invokeAndWait(() -> showDialog(result));
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that catching InterruptedException cleared, then fails
            // the future.
            Thread.currentThread().interrupt();
            result.completeExceptionally(interrupted);
        } catch (InvocationTargetException invocationFailure) {
            Throwable cause = invocationFailure.getCause();
            // Unwraps the dialog's own exception so callers see it rather than the reflection
            // wrapper.
            result.completeExceptionally(cause == null ? invocationFailure : cause);
        }
    }

    private static void showDialog(CompletableFuture<Optional<Path>> result) {
        // The null owner frame gives the dialog no parent window, and setMultipleMode(false)
        // limits it to a single file.
        FileDialog dialog = new FileDialog((Frame) null, "Select Music File", FileDialog.LOAD);
        dialog.setMultipleMode(false);
        dialog.setFilenameFilter((directory, name) -> supportsExtension(name));

        try {
            dialog.setVisible(true);
            // setVisible blocks until the modal dialog closes; a cancelled dialog leaves getFile
            // null, which becomes an empty Optional.
            String fileName = dialog.getFile();
            String directory = dialog.getDirectory();
            if (fileName == null || directory == null) {
                result.complete(Optional.empty());
                return;
            }

            // A directory "/music/../songs/" and file "a.mp3" become "/songs/a.mp3".
            Path selected = Path.of(directory, fileName).toAbsolutePath().normalize();
            result.complete(Optional.of(selected));
        } catch (HeadlessException | SecurityException failure) {
            result.completeExceptionally(failure);
        } finally {
            // Disposed on every outcome, including failures, so the native dialog is released.
            dialog.dispose();
        }
    }

    private static boolean supportsExtension(String name) {
        // getName drops any directory part, so only the last path element is tested.
        String fileName = new File(name).getName();
        int extensionIndex = fileName.lastIndexOf('.');
        // Rejects names with no dot or a trailing dot, such as "notes" or "song."; ".mp3" has its
        // dot at index 0 and is accepted with extension "mp3".
        if (extensionIndex < 0 || extensionIndex == fileName.length() - 1) {
            return false;
        }
        String extension = fileName.substring(extensionIndex + 1).toLowerCase(Locale.ROOT);
        return SUPPORTED_EXTENSIONS.contains(extension);
    }
}
