/*
 * Builds yt-dlp argument lists for audio resolution, audio resolution with chosen YouTube player
 * clients, page description, YouTube search and playlist extraction. Each public method starts
 * from common(), which validates and copies the executable prefix and adds flags that ignore
 * config files, silence warnings and progress, and skip downloading. It then appends job-specific
 * flags, finishes with addInput, and returns an unmodifiable list. Every job asks for one JSON
 * document on stdout through --dump-single-json.
 */
package com.jaldarel.musicplayermod.media.ytdlp.process;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Builds deterministic argument vectors without invoking a shell. */
public final class YtDlpCommandFactory {
    /**
     * Upper bound shared by youtubeSearch and extractPlaylist; the lower bound is 1, and their
     * error text repeats the value 100.
     */
    private static final int MAX_PLAYLIST_ITEMS = 100;

    /**
     * Picks the best audio-only format and falls back to the best combined one; --no-playlist
     * keeps a URL that also names a playlist to its single item.
     */
    public List<String> resolveAudio(List<String> executable, URI pageUri) {
        List<String> command = common(executable);
        command.add("--no-playlist");
        command.add("--format");
        command.add("bestaudio/best");
        command.add("--dump-single-json");
        addInput(command, pageUri.toString());
        return List.copyOf(command);
    }

    /** Describes a provider URL without selecting or validating a media format. */
    public List<String> describePage(List<String> executable, URI pageUri) {
        List<String> command = common(executable);
        command.add("--no-playlist");
        // --flat-playlist lists entries without resolving each one, and no --format is passed, so
        // no media format is chosen.
        command.add("--flat-playlist");
        command.add("--dump-single-json");
        addInput(command, Objects.requireNonNull(pageUri, "pageUri").toString());
        return List.copyOf(command);
    }

    /**
     * Resolves audio like {@link #resolveAudio} but with an explicit set of
     * YouTube player clients passed as extractor arguments.
     */
    public List<String> resolveAudioWithYoutubePlayerClients(
            List<String> executable,
            URI pageUri,
            String playerClients) {
        // Checked before common() runs, so a blank client list fails first; the trimmed text
        // becomes one extractor-args token, e.g. "android,web" gives
        // youtube:player_client=android,web.
        String normalizedClients = requireText(playerClients, "playerClients");
        List<String> command = common(executable);
        command.add("--no-playlist");
        command.add("--extractor-args");
        command.add("youtube:player_client=" + normalizedClients);
        command.add("--format");
        command.add("bestaudio/best");
        command.add("--dump-single-json");
        addInput(command, Objects.requireNonNull(pageUri, "pageUri").toString());
        return List.copyOf(command);
    }

    public List<String> youtubeSearch(
            List<String> executable,
            String query,
            int resultLimit) {
        String normalizedQuery = requireText(query, "query");
        if (resultLimit < 1 || resultLimit > MAX_PLAYLIST_ITEMS) {
            throw new IllegalArgumentException(
                "resultLimit must be between 1 and 100");
        }
        List<String> command = common(executable);
        command.add("--flat-playlist");
        command.add("--dump-single-json");
        // The query becomes yt-dlp's search form: a limit of 5 and query " lofi " give the single
        // argument "ytsearch5:lofi".
        addInput(command, "ytsearch" + resultLimit + ":" + normalizedQuery);
        return List.copyOf(command);
    }

    public List<String> extractPlaylist(
            List<String> executable,
            URI playlistUri,
            int resultLimit) {
        if (resultLimit < 1 || resultLimit > MAX_PLAYLIST_ITEMS) {
            throw new IllegalArgumentException(
                "resultLimit must be between 1 and 100");
        }
        List<String> command = common(executable);
        command.add("--flat-playlist");
        // --playlist-end caps expansion at resultLimit entries, e.g. a limit of 25 adds the
        // arguments --playlist-end 25.
        command.add("--playlist-end");
        command.add(Integer.toString(resultLimit));
        command.add("--dump-single-json");
        addInput(command, Objects.requireNonNull(playlistUri, "playlistUri").toString());
        return List.copyOf(command);
    }

    private static List<String> common(List<String> executable) {
        List<String> command = new ArrayList<>(validateExecutable(executable));
        command.add("--ignore-config");
        command.add("--no-warnings");
        command.add("--no-progress");
        command.add("--skip-download");
        return command;
    }

    private static void addInput(List<String> command, String input) {
        // "--" ends option parsing, so an input that starts with a dash is read as the URL or
        // query, not as a flag.
        command.add("--");
        command.add(input);
    }

    /**
     * Requires at least one entry and trims each one, rejecting null or blank parts; a prefix may
     * hold several arguments, not just one path.
     */
    private static List<String> validateExecutable(List<String> executable) {
        Objects.requireNonNull(executable, "executable");
        if (executable.isEmpty()) {
            throw new IllegalArgumentException("executable must not be empty");
        }
        return List.copyOf(executable.stream()
                .map(value -> requireText(value, "executable argument"))
                .toList());
    }

    private static String requireText(String value, String fieldName) {
        String normalized = Objects.requireNonNull(value, fieldName).trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
        return normalized;
    }
}
