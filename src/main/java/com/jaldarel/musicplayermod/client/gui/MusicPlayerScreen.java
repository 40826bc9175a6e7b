/*
 * Draws and drives the music player screen: a framed panel with a header, a row of navigation
 * tabs, a body for the active tab and a status footer, all painted from the view-model's latest
 * PlayerUiState. Every rebuild clears the widgets, hit boxes and popups and creates them again
 * from the screen's own fields (active tab, input values, filters, sort orders, scroll offsets,
 * selections and which menu is open), so those fields carry the UI across rebuilds. State changes
 * arrive through a listener and cause a rebuild only when the structure revision or the playback
 * state changes. Left clicks go first to popups and menus, then to playlist press and drag
 * gestures and scrollbars, and only then to the widgets.
 */
package com.jaldarel.musicplayermod.client.gui;

import com.daqem.uilib.client.gui.AbstractScreen;
import com.jaldarel.musicplayermod.client.gui.component.LeftAlignedMarqueeButton;
import com.jaldarel.musicplayermod.client.gui.component.MarqueeTextRenderer;
import com.jaldarel.musicplayermod.client.gui.component.ScrollWindow;
import com.jaldarel.musicplayermod.client.gui.component.TrackSelectionModel;
import com.jaldarel.musicplayermod.client.gui.component.VanillaIconButton;
import com.jaldarel.musicplayermod.client.gui.component.VanillaPanelRenderer;
import com.jaldarel.musicplayermod.client.playlist.PlaylistExchangeFileCandidate;
import com.jaldarel.musicplayermod.client.presentation.ClientUiDispatcher;
import com.jaldarel.musicplayermod.client.presentation.MusicPlayerViewModel;
import com.jaldarel.musicplayermod.client.presentation.PlayerUiState;
import com.jaldarel.musicplayermod.client.presentation.PlayerUiStateListener;
import com.jaldarel.musicplayermod.client.service.MusicPlayerClientServices;
import com.jaldarel.musicplayermod.client.thumbnail.ThumbnailAspectFit;
import com.jaldarel.musicplayermod.client.thumbnail.ThumbnailTexture;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.playlist.domain.Playlist;
import com.jaldarel.musicplayermod.playlist.domain.PlaylistEntry;
import com.jaldarel.musicplayermod.playlist.domain.QueueEntry;
import com.jaldarel.musicplayermod.playlist.domain.RepeatMode;
import com.jaldarel.musicplayermod.playlist.exchange.PlaylistExchangeFormat;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.glfw.GLFW;

public final class MusicPlayerScreen extends AbstractScreen {

    /**
     * The frame is never narrower than 340 px; on a narrower window contentWidth is larger than
     * the window and contentLeft is clamped to the margin, so the frame runs past the right edge.
     */
    private static final int CONTENT_MIN_WIDTH = 340;
    private static final int HORIZONTAL_MARGIN = 1;
    private static final int FRAME_TOP = 1;
    private static final int FRAME_BOTTOM_MARGIN = 1;
    private static final int HEADER_HEIGHT = 20;
    private static final int TAB_HEIGHT = 16;
    /**
     * Height reserved under bodyBottom for the status message and the Retry button.
     */
    private static final int FOOTER_HEIGHT = 18;
    private static final int BODY_PADDING = 4;
    private static final int BUTTON_HEIGHT = 14;
    /**
     * Height of compact list rows (playlists, import files, picker rows, popup rows) and the
     * smallest height a button or marquee button may have.
     */
    private static final int ROW_HEIGHT = 12;
    /**
     * Size of the player block thumbnail; it also sets the track row height, so the checkbox,
     * thumbnail and icon buttons of a track row are all 42 px squares.
     */
    private static final int PLAYER_THUMBNAIL_SIZE = 42;
    private static final int TRACK_THUMBNAIL_ROW_HEIGHT = PLAYER_THUMBNAIL_SIZE;
    private static final int GAP = 2;
    /**
     * Z offset for the foreground pass; the track action menu uses one unit more so it stays above
     * the target modal and the drag ghost.
     */
    private static final float PLAYLIST_TARGET_MODAL_FOREGROUND_Z = 450.0F;
    private static final float PLAYLIST_TRACK_ACTION_MENU_FOREGROUND_Z = 451.0F;
    /**
     * Used only to space the import folder label below the import toolbar row.
     */
    private static final int PAGE_CONTROL_HEIGHT = 14;
    private static final int SORT_MENU_WIDTH = 126;
    private static final int PLAYLIST_ACTION_MENU_WIDTH = 116;
    private static final int PLAYLIST_TRACK_ACTION_MENU_WIDTH = 124;
    /**
     * A squared distance, so no square root is needed: the press turns into a drag once
     * dx*dx+dy*dy reaches 16, for example 4 px straight down (16) or 3 px diagonally (9+9=18), but
     * not 2 px diagonally (8).
     */
    private static final int PLAYLIST_DRAG_START_DISTANCE_SQUARED = 16;
    /**
     * Formats the "Added" timestamps of rows in the system time zone; formatTimestamp shows
     * "Unknown" instead for values of zero or less.
     */
    private static final DateTimeFormatter LIST_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());
    /**
     * Upper bound for the rows of any list window, whatever height the body leaves.
     */
    private static final int TRACKS_PER_PAGE = 10;

    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int PRIMARY_TEXT_COLOR = 0xFFE0E0E0;
    private static final int MUTED_TEXT_COLOR = 0xFFA8A8A8;
    /**
     * The footer colour comes from statusColor: ERROR_COLOR for failure words, SECTION_COLOR while
     * busy and SUCCESS_COLOR otherwise.
     */
    private static final int SUCCESS_COLOR = 0xFF88DD88;
    private static final int ERROR_COLOR = 0xFFFF7777;
    private static final int SECTION_COLOR = 0xFFFFD070;

    /**
     * Taken off each list's width so the 5 px scrollbar, drawn GAP+1 to the right of the list,
     * fits in the space left over (2+1+5=8).
     */
    private static final int LIST_SCROLLBAR_GUTTER = 8;
    /**
     * Subtracted from a button's width before its label is shortened, so the text keeps clear of
     * the button's edges.
     */
    private static final int BUTTON_TEXT_PADDING = 12;
    /**
     * Space kept free at the right of the header marquee for the settings and close buttons, which
     * sit 50 and 28 px left of contentRight.
     */
    private static final int HEADER_ACTION_RESERVE = 62;
    /**
     * Static so it outlives this screen; the next instance opens on the last top-level tab the
     * user visited.
     */
    private static volatile PlayerTab lastVisitedNavigationTab = PlayerTab.PLAYER;
    /**
     * Written by captureFieldValues and read when the next instance is created, so the search list
     * reopens at the same scroll position.
     */
    private static volatile int lastSearchScrollOffset;

    private final MusicPlayerViewModel viewModel;
    private final Screen parentScreen;
    private final boolean preserveParentPauseState;
    /**
     * One listener instance kept in a field, so the same reference is passed to addListener and
     * later to removeListener.
     */
    private final PlayerUiStateListener stateListener = this::onStateChanged;

    /**
     * Latest snapshot from the view-model; render methods read it every frame, while widgets
     * reflect the snapshot of the last rebuild.
     */
    private PlayerUiState state;
    private PlayerTab activeTab = lastVisitedNavigationTab;

    /**
     * The EditBox fields point at widgets of the latest build only and are replaced on every
     * rebuild; the String fields below keep their text in between.
     */
    private EditBox sourceInput;
    private EditBox searchInput;
    private EditBox localFilterInput;
    private EditBox playlistNameInput;
    private EditBox playlistFilterInput;
    private EditBox playlistDetailFilterInput;
    /**
     * Values written back into the new EditBoxes on each rebuild; captureFieldValues and the
     * actions copy the typed text into them.
     */
    private String sourceInputValue = "";
    private String searchInputValue = "";
    private String localFilterValue = "";
    private String playlistNameInputValue = "";
    private String playlistFilterValue = "";
    private String playlistDetailFilterValue = "";
    /**
     * Which sort menu should be open on the next rebuild; sortMenuPopup is the hit area that
     * addSortMenuOverlay builds from it.
     */
    private SortMenuTarget openSortMenu = SortMenuTarget.NONE;
    private SortMenuPopup sortMenuPopup = SortMenuPopup.none();
    /**
     * Playlist whose action menu stays open across rebuilds; its row records the anchor while it
     * is built and the overlay builds the popup from that anchor.
     */
    private UUID openPlaylistActionMenuPlaylistId;
    private PlaylistActionMenuPopup playlistActionMenuPopup = PlaylistActionMenuPopup.none();
    private PlaylistActionMenuAnchor playlistActionMenuAnchor = PlaylistActionMenuAnchor.none();
    /**
     * Entry whose reorder menu stays open across rebuilds, resolved into an anchor and popup in
     * the same way as the playlist action menu.
     */
    private UUID openPlaylistTrackActionMenuEntryId;
    private PlaylistTrackActionMenuPopup playlistTrackActionMenuPopup = PlaylistTrackActionMenuPopup.none();
    private PlaylistTrackActionMenuAnchor playlistTrackActionMenuAnchor = PlaylistTrackActionMenuAnchor.none();
    /**
     * Active drag of a playlist entry, or none(); it survives rebuilds because the drag is run by
     * the screen's mouse handlers, not by widgets.
     */
    private PlaylistDragState playlistDragState = PlaylistDragState.none();
    /**
     * A left press on a playlist track title that has not yet moved far enough to become a drag;
     * on release it plays the track instead.
     */
    private PlaylistTrackPointerPress playlistTrackPointerPress = PlaylistTrackPointerPress.none();
    /**
     * The three hit lists are cleared in buildWidgets and filled again by addPlaylistTrackRow and
     * addPlaylistDragHandle for the rows in view.
     */
    private final List<PlaylistDragHandleHitBox> playlistDragHandleHitBoxes = new ArrayList<>();
    private final List<PlaylistTrackPointerPressHitBox> playlistTrackPointerPressHitBoxes = new ArrayList<>();
    private final List<PlaylistDropTarget> playlistDropTargets = new ArrayList<>();
    /**
     * Y positions recorded by the tab builders for the text that renderTabText draws; -1 means not
     * recorded, and the renderer then uses a fixed offset from bodyTop.
     */
    private int localFolderLabelY = -1;
    private int localEmptyHintY = -1;
    private int playlistImportFolderLabelY = -1;
    private int playlistImportEmptyHintY = -1;
    // Latest scan snapshot of importable playlist files; the visible window is built from it.
    private List<PlaylistExchangeFileCandidate> playlistImportCandidates = List.of();
    /**
     * Set while a scan of the import folder runs, so requestPlaylistImportCandidateScan never
     * starts a second one.
     */
    private boolean playlistImportScanInFlight;
    /**
     * Earliest time for the next unforced scan; each scan that starts sets it 750 ms ahead.
     */
    private long nextPlaylistImportScanAtMillis;
    private SortOrder localSortOrder = SortOrder.NAME_ASC;
    private SortOrder playlistSortOrder = SortOrder.NAME_ASC;
    private SortOrder playlistDetailSortOrder = SortOrder.PLAYLIST_ORDER;

    /**
     * Each scroll offset is the index of the first visible row; the tab builders replace it with
     * the window's firstIndex on every build.
     */
    private int searchScrollOffset = lastSearchScrollOffset;
    private int queueScrollOffset;
    private int localScrollOffset;
    private int playlistScrollOffset;
    private int playlistImportScrollOffset;
    private int playlistDetailScrollOffset;
    /**
     * Playlist shown in the detail view; while null, openedPlaylist falls back to the state's
     * selected playlist.
     */
    private UUID openedPlaylistId;

    /**
     * One selection model per list, keyed by track id for search and local, and by entry id for
     * the queue and playlist detail.
     */
    private final TrackSelectionModel searchSelection = new TrackSelectionModel();
    private final TrackSelectionModel queueSelection = new TrackSelectionModel();
    private final TrackSelectionModel localSelection = new TrackSelectionModel();
    private final TrackSelectionModel playlistDetailSelection = new TrackSelectionModel();
    /**
     * Whole-row hit boxes for ctrl-click selection, refilled on every build.
     */
    private final List<TrackRowHitBox> trackRowHitBoxes = new ArrayList<>();
    /**
     * Track waiting for a destination on the single-track picker tab; null when the picker has
     * nothing to add.
     */
    private MediaTrack pendingPlaylistTrack;
    /**
     * Tracks and source selection of the multi-track "Add to Playlist" popup; the source selection
     * is cleared once the tracks are added.
     */
    private List<MediaTrack> pendingPlaylistTracks = List.of();
    private TrackSelectionModel pendingPlaylistSelectionModel;
    private boolean playlistTargetPickerOpen;
    private int playlistTargetScrollOffset;
    private PlaylistTargetPopup playlistTargetPopup = PlaylistTargetPopup.none();
    /**
     * Tab to go back to when the single-track picker finishes or is cancelled.
     */
    private PlayerTab playlistPickerReturnTab = PlayerTab.LIBRARY;
    /**
     * Area, scroll window and scroll target of the lists on screen, used for wheel input,
     * scrollbar clicks and scrollbar drawing.
     */
    private ScrollViewport primaryViewport = ScrollViewport.none();
    private ScrollViewport secondaryViewport = ScrollViewport.none();
    /**
     * Structure revision the current widgets were built from; -1 until init runs, so the first
     * comparison always differs.
     */
    private long renderedStructureRevision = -1L;

    /**
     * Guards against registering the listener twice when init runs again after a resize or a child
     * screen.
     */
    private boolean listenerRegistered;
    private boolean initialDataRequested;
    /**
     * Set just before a child screen is opened, so removed() keeps the view-model alive for the
     * child and for this screen's return.
     */
    private boolean retainViewModelForChildScreen;

    public MusicPlayerScreen() {
        this(null);
    }

    /**
     * Builds the view-model from the shared client services with a dispatcher bound to the
     * Minecraft client, restores the remembered search query and takes the first state snapshot;
     * the listener is registered later, in init.
     */
    public MusicPlayerScreen(Screen parentScreen) {
        super(Component.translatable("screen.jaldarel.title"));
        this.parentScreen = parentScreen;
        // Only a parent that is itself a pause screen hands its pause state to this screen.
        this.preserveParentPauseState = parentScreen != null && parentScreen.isPauseScreen();
        this.viewModel = new MusicPlayerViewModel(
                MusicPlayerClientServices.playerService(),
                MusicPlayerClientServices.queuePlaybackService(),
                MusicPlayerClientServices.playlistService(),
                MusicPlayerClientServices.mediaDiscoveryService(),
                MusicPlayerClientServices.localMusicFolderService(),
                ClientUiDispatcher.from(Minecraft.getInstance()));
        this.searchInputValue = this.viewModel.rememberedSearchQuery();
        this.state = viewModel.state();
    }

    public void startScreen() {
        // Mirror the parent's pause state and draw no library background.
        setPauseScreen(preserveParentPauseState);
        setBackground(null);
    }

    public boolean preservesParentPauseState() {
        return preserveParentPauseState;
    }

    public void onTickScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Poll the import folder (throttled) only while the import view is open.
        if (activeTab == PlayerTab.PLAYLIST_IMPORT) {
            // Passing false lets the call be skipped while a scan is in flight or until 750 ms
            // after the last scan started.
            requestPlaylistImportCandidateScan(false);
        }
    }

    /**
     * Runs each time Minecraft initialises the screen: on first display, on window resize and on
     * return from a child screen.
     */
    @Override
    protected void init() {
        super.init();
        // Returning from a child screen: the view-model is owned by this screen again.
        retainViewModelForChildScreen = false;
        // Copies the text of the previous build's EditBoxes into the String fields before
        // buildWidgets clears those widgets.
        captureFieldValues();
        if (!listenerRegistered) {
            viewModel.addListener(stateListener);
            listenerRegistered = true;
        }
        // The first refresh happens once per screen instance; local music is refreshed too when
        // the screen opens on the Local tab, because selectTab, which normally refreshes it, is
        // not called then.
        if (!initialDataRequested) {
            initialDataRequested = true;
            viewModel.refresh();
            if (activeTab == PlayerTab.LOCAL) {
                viewModel.refreshLocalMusic();
            }
        }
        // Re-reads the state and records its revision, so a later notification with the same
        // revision and playback state does not rebuild again.
        state = viewModel.state();
        renderedStructureRevision = state.structureRevision();
        // Only builders of tabs with a non-empty list register a viewport, so both are reset
        // first; otherwise the last tab's list area would keep taking wheel and scrollbar input.
        primaryViewport = ScrollViewport.none();
        secondaryViewport = ScrollViewport.none();
        buildWidgets();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Plain dimming instead of the vanilla blurred/panorama background.
        graphics.fill(0, 0, width, height, 0x8A000000);
        // The frame and the darker tab strip are painted as part of the background.
        renderPanels(graphics);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The header, tab texts, player block, scrollbars and footer are drawn after super.render,
        // over the background panels.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderHeader(graphics);
        renderTabLabels(graphics);
        renderTabText(graphics);
        renderPlayerThumbnailBlock(graphics);
        renderScrollbars(graphics);
        renderFooter(graphics);
    }

    @Override
    public void onClose() {
        // The view-model is disposed before leaving; with a parent screen the player returns to it
        // instead of closing to the game.
        disposeViewModel();
        if (parentScreen != null && minecraft != null) {
            minecraft.setScreen(parentScreen);
            return;
        }
        super.onClose();
    }

    @Override
    public void removed() {
        // removed() runs whenever the screen is replaced, including by the settings screen or a
        // dialog; the flag keeps the view-model alive for that child and this screen's return.
        if (!retainViewModelForChildScreen) {
            disposeViewModel();
        }
        super.removed();
    }

    public void onFilesDrop(List<Path> paths) {
        // Dropped files go to the queue through the view-model; an empty drop is ignored.
        if (!paths.isEmpty()) viewModel.enqueueFiles(paths);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
        // Open popups and menus own the wheel so the list underneath never scrolls.
        if (playlistTargetPickerOpen && playlistTargetPopup.contains(mouseX, mouseY)) {
            return handlePlaylistTargetPopupScroll(amountY);
        }
        // While the reorder menu is open, the wheel is consumed everywhere, so the list under the
        // menu keeps its position.
        if (playlistTrackActionMenuPopup.isOpen()) {
            return true;
        }
        if (playlistActionMenuPopup.contains(mouseX, mouseY) || sortMenuPopup.contains(mouseX, mouseY)) {
            return true;
        }
        // amountY of zero (a horizontal-only scroll) skips the lists and goes to the default
        // handling.
        if (amountY != 0.0D && handleViewportScroll(primaryViewport, mouseX, mouseY, amountY)) {
            return true;
        }
        if (amountY != 0.0D && handleViewportScroll(secondaryViewport, mouseX, mouseY, amountY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, amountX, amountY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the target picker is open, every left click goes to it; a click outside it closes
        // the picker and is consumed too.
        if (button == 0 && playlistTargetPickerOpen) {
            return handlePlaylistTargetPopupClick(mouseX, mouseY);
        }
        // The same holds for the reorder menu: a click outside closes it instead of reaching the
        // rows.
        if (button == 0 && playlistTrackActionMenuPopup.isOpen()) {
            return handlePlaylistTrackActionMenuClick(mouseX, mouseY);
        }
        // The open playlist and sort menus lie over the rows, so they see the click before a row's
        // grip, selection or title.
        if (button == 0 && handlePlaylistActionMenuClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleSortMenuClick(mouseX, mouseY)) {
            return true;
        }
        // Drag reorder starts from a dedicated handle, so a normal track click still plays the track.
        if (button == 0 && handlePlaylistDragHandleClick(mouseX, mouseY)) {
            return true;
        }
        // Ctrl-click toggles row selection before the row's buttons see the click.
        if (button == 0 && hasControlDown() && handleTrackRowCtrlClick(mouseX, mouseY)) {
            return true;
        }
        // Playlist track titles are handled here, before the widgets, so they also respond while disabled.
        if (button == 0 && handlePlaylistTrackPointerPress(mouseX, mouseY)) {
            return true;
        }
        // A click on a scrollbar track jumps the list there; mouseDragged repeats this so the bar
        // can be dragged.
        if (button == 0 && handleScrollbarPointer(primaryViewport, mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleScrollbarPointer(secondaryViewport, mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // A pending title press is turned into a drag once the pointer passes the threshold; below
        // it the event is still consumed so the widgets do not see it.
        if (button == 0 && updatePlaylistTrackPointerInteraction(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && playlistDragState.isPresent()) {
            updatePlaylistDragTarget(mouseX, mouseY);
            return true;
        }
        if (button == 0 && handleScrollbarPointer(primaryViewport, mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleScrollbarPointer(secondaryViewport, mouseX, mouseY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Pointer moves also advance the press and the drag, so the ghost and drop indicator
        // follow the pointer even when no drag event arrives.
        updatePlaylistTrackPointerInteraction(mouseX, mouseY);
        if (playlistDragState.isPresent()) {
            updatePlaylistDragTarget(mouseX, mouseY);
        }
        super.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release of a title press: if the last movement passed the threshold, it became a drag
        // and is dropped; otherwise the track plays.
        if (button == 0 && playlistTrackPointerPress.isPresent()) {
            updatePlaylistTrackPointerInteraction(mouseX, mouseY);
            if (playlistDragState.isPresent()) {
                finishPlaylistDrag();
            } else {
                playPlaylistTrackFromPointerPress();
            }
            return true;
        }
        // Release of a drag started from the grip, which never had a pending press.
        if (button == 0 && playlistDragState.isPresent()) {
            updatePlaylistDragTarget(mouseX, mouseY);
            finishPlaylistDrag();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Moves the list by whole rows per wheel event. For example amountY 1.0 (wheel up) gives one
     * step and direction -1, so the first index goes down by one; amountY -2.6 rounds to 3 steps
     * down; a fractional 0.3 rounds to 0 and is raised to one step.
     */
    private boolean handleViewportScroll(ScrollViewport viewport, double mouseX, double mouseY, double amountY) {
        if (!viewport.contains(mouseX, mouseY) || !viewport.window().requiresScrollbar()) return false;
        int wheelSteps = Math.max(1, (int) Math.round(Math.abs(amountY)));
        int direction = amountY > 0.0D ? -wheelSteps : wheelSteps;
        int requested = viewport.window().firstIndex() + direction;
        // A request that leaves the first index unchanged is still consumed, so nothing behind the
        // list scrolls.
        if (requested == viewport.window().firstIndex()) return true;
        // Only the lower bound is applied here; the next build replaces the offset with the
        // window's firstIndex.
        updateScrollOffset(viewport.target(), requested);
        rebuildWidgets();
        return true;
    }

    private boolean handleSortMenuClick(double mouseX, double mouseY) {
        if (!sortMenuPopup.contains(mouseX, mouseY)) return false;
        List<SortOrder> options = sortOptions(sortMenuPopup.target());
        // Clicks in the 2 px gaps between options give -1 and are consumed without a change.
        int index = sortMenuPopup.optionIndexAt(mouseY);
        if (index >= 0 && index < options.size()) {
            selectSortOrder(sortMenuPopup.target(), options.get(index));
        }
        return true;
    }

    /**
     * Maps the pointer's y on the scrollbar to a first index through VanillaPanelRenderer and
     * rebuilds; it serves both clicks and drags.
     */
    private boolean handleScrollbarPointer(ScrollViewport viewport, double mouseX, double mouseY) {
        if (!viewport.containsScrollbar(mouseX, mouseY) || !viewport.window().requiresScrollbar()) return false;
        int requested = VanillaPanelRenderer.firstIndexFromScrollbarClick(
                (int) mouseY,
                viewport.y(),
                viewport.height(),
                viewport.window().visibleRowCapacity(),
                viewport.window().itemCount());
        updateScrollOffset(viewport.target(), requested);
        rebuildWidgets();
        return true;
    }

    /**
     * Clears every widget, popup and hit box, then lets the header, tab row and active tab add
     * them again; open menus come back because they are rebuilt from the open* fields, not kept as
     * widgets.
     */
    private void buildWidgets() {
        clearWidgets();
        sortMenuPopup = SortMenuPopup.none();
        playlistActionMenuPopup = PlaylistActionMenuPopup.none();
        playlistActionMenuAnchor = PlaylistActionMenuAnchor.none();
        playlistTrackActionMenuPopup = PlaylistTrackActionMenuPopup.none();
        playlistTrackActionMenuAnchor = PlaylistTrackActionMenuAnchor.none();
        playlistTargetPopup = PlaylistTargetPopup.none();
        trackRowHitBoxes.clear();
        playlistDragHandleHitBoxes.clear();
        playlistTrackPointerPressHitBoxes.clear();
        playlistDropTargets.clear();
        // Reset to -1 so renderTabText falls back to fixed offsets when the current tab did not
        // record a position.
        localFolderLabelY = -1;
        localEmptyHintY = -1;
        playlistImportFolderLabelY = -1;
        playlistImportEmptyHintY = -1;
        addHeaderWidgets();
        addTabWidgets();

        switch (activeTab) {
            case PLAYER -> addPlayerTabWidgets();
            case SEARCH -> addSearchTabWidgets();
            case QUEUE -> addQueueTabWidgets();
            case LOCAL -> addLocalTabWidgets();
            case LIBRARY -> addLibraryTabWidgets();
            case PLAYLIST_IMPORT -> addPlaylistImportTabWidgets();
            case PLAYLIST_DETAIL -> addPlaylistDetailTabWidgets();
            case PLAYLIST_PICKER -> addPlaylistPickerTabWidgets();
        }
        // The target popup's geometry is worked out after the tab so it uses the current
        // playlists; the popup itself is painted in the foreground pass.
        addPlaylistTargetPopupOverlay();
        // The Retry button sits at the right end of the footer and appears only while the
        // view-model reports a failed playback that can be retried.
        if (viewModel.canRetryLastFailedPlayback()) {
            int retryWidth = 62;
            addIconTextButton(
                    contentRight() - BODY_PADDING - retryWidth,
                    bodyBottom() + GAP,
                    retryWidth,
                    VanillaIconButton.Icon.REFRESH,
                    Component.literal("Retry"),
                    "Retry the failed playback once more",
                    viewModel::retryLastFailedPlayback);
        }
    }

    private void addHeaderWidgets() {
        // Both header buttons fall inside HEADER_ACTION_RESERVE, so the Now Playing marquee does
        // not run under them.
        addIconButton(contentRight() - 50, 5, VanillaIconButton.Icon.SETTINGS,
                "Music Player Options", this::openMusicPlayerOptions);
        addIconButton(contentRight() - 28, 5, VanillaIconButton.Icon.CLOSE, "Close music player", this::onClose);
    }

    /**
     * The flag is set before setScreen, because setScreen calls removed() on this screen, which
     * would otherwise dispose the view-model.
     */
    private void openMusicPlayerOptions() {
        if (minecraft == null) {
            return;
        }
        retainViewModelForChildScreen = true;
        minecraft.setScreen(new AudioSettingsScreen(this));
    }

    /**
     * Lays the navigation tabs out left to right; the active tab gets the selected tone.
     */
    private void addTabWidgets() {
        int left = contentLeft() + BODY_PADDING;
        int available = contentWidth() - BODY_PADDING * 2;
        List<PlayerTab> navigationTabs = PlayerTab.navigationTabs();
        int count = navigationTabs.size();
        // Share the available width between the tabs, clamped to 72..132 px each.
        int tabWidth = Math.max(72, Math.min(132, (available - GAP * (count - 1)) / count));
        int x = left;
        for (PlayerTab tab : navigationTabs) {
            MusicPlayerButton.Tone tone = tab == activeTab
                    ? MusicPlayerButton.Tone.TAB_SELECTED
                    : MusicPlayerButton.Tone.TAB;
            addThemedButton(x, tabTop(), tabWidth, BUTTON_HEIGHT, Component.literal(tab.label()),
                    () -> selectTab(tab), tone);
            x += tabWidth + GAP;
        }
    }

    /**
     * Builds the URL box with Play, Queue and Stop under it, and a Pause/Resume button on a third
     * row while Player-tab playback is active.
     */
    private void addPlayerTabWidgets() {
        int left = bodyLeft();
        int available = bodyWidth();
        int y = bodyTop() + 18;
        sourceInput = addRenderableWidget(new EditBox(font, left, y, available, BUTTON_HEIGHT,
                Component.literal("Music URL")));
        sourceInput.setMaxLength(2048);
        sourceInput.setValue(sourceInputValue);
        sourceInput.setHint(Component.literal("Paste a public music or video URL"));
        // Focus goes to the URL box only when it is empty.
        if (sourceInputValue.isBlank()) setInitialFocus(sourceInput);

        y += 16;
        // For example available 392 gives (392-4)/3 = 129, inside 104..178, so the three buttons
        // take 3*129+4 = 391 px and start at left.
        int actionWidth = Math.min(178, Math.max(104, (available - GAP * 2) / 3));
        int totalWidth = actionWidth * 3 + GAP * 2;
        int actionsX = left + Math.max(0, (available - totalWidth) / 2);
        // Play and Stop are disabled and guarded while an operation runs; Queue URL stays usable.
        disableDuringTransportTransition(addIconTextButton(
                actionsX,
                y,
                actionWidth,
                VanillaIconButton.Icon.PLAY,
                Component.literal("Play URL"),
                "Resolve and start playback",
                () -> invokeTransportWhenReady(this::playSourceInput)));
        addIconTextButton(
                actionsX + actionWidth + GAP,
                y,
                actionWidth,
                VanillaIconButton.Icon.ADD,
                Component.literal("Queue URL"),
                "Resolve and add URL to queue",
                this::queueSourceInput);
        disableDuringTransportTransition(addIconTextButton(
                actionsX + (actionWidth + GAP) * 2,
                y,
                actionWidth,
                VanillaIconButton.Icon.STOP,
                Component.literal("Stop Playback"),
                "Stop the active track",
                () -> invokeTransportWhenReady(viewModel::stop)));
        // The Pause/Resume button sits under Queue URL, in the middle column;
        // renderPlayerThumbnailBlock moves down 16 px when this row exists.
        if (hasPlayerTabToggleablePlayback()) {
            y += 16;
            disableDuringTransportTransition(addIconTextButton(
                    actionsX + actionWidth + GAP,
                    y,
                    actionWidth,
                    playerPauseIcon(),
                    Component.literal(playerPauseLabel()),
                    playerPauseTooltip(),
                    () -> invokeTransportWhenReady(viewModel::togglePlayerTabPause)));
        }
    }

    /**
     * Builds the search box and button, an optional bulk action bar and the visible window of
     * results.
     */
    private void addSearchTabWidgets() {
        int left = bodyLeft();
        int available = bodyWidth();
        int y = bodyTop() + 18;
        int actionWidth = 88;
        searchInput = addRenderableWidget(new EditBox(font, left, y,
                available - actionWidth - GAP, BUTTON_HEIGHT, Component.literal("Search YouTube")));
        searchInput.setMaxLength(500);
        searchInput.setValue(searchInputValue);
        searchInput.setHint(Component.literal("Song title, artist, remix, live set…"));
        addIconTextButton(left + searchInput.getWidth() + GAP, y, actionWidth,
                VanillaIconButton.Icon.PLAY, Component.literal("Search"), "Search YouTube", this::searchYouTube);

        List<MediaResolution> results = state.searchResults();
        int rowTop = y + BUTTON_HEIGHT + GAP;
        // The bar is added only when something is selected; the method returns the y below it, or
        // the same y when nothing is selected.
        rowTop = addBulkActionBar(left, rowTop, available, searchSelection, false,
                () -> openPlaylistTargetPopup(selectedSearchTracks(results), searchSelection), null);
        rowTop += GAP;
        if (results.isEmpty()) return;
        int listWidth = available - LIST_SCROLLBAR_GUTTER;
        // Search rows use the same 42 px thumbnail row as the local list.
        ScrollWindow window = scrollWindow(searchScrollOffset, results.size(), rowTop, TRACK_THUMBNAIL_ROW_HEIGHT);
        // Stores the window's first index so the next wheel step starts from the position actually
        // shown.
        searchScrollOffset = window.firstIndex();
        registerViewport(ScrollTarget.SEARCH, left, rowTop, listWidth, window, false,
                TRACK_THUMBNAIL_ROW_HEIGHT);
        for (int index = window.startInclusive(); index < window.endExclusive(); index++) {
            MediaResolution result = results.get(index);
            int rowY = rowTop + (index - window.startInclusive()) * TRACK_THUMBNAIL_ROW_HEIGHT;
            // The prefix numbers rows by their index in the full results, so numbers stay stable
            // while scrolling.
            addTrackRow(left, rowY, listWidth, result.track(), index + 1 + ". ", trackLabel(result.track()),
                    result.track().id(), searchSelection,
                    () -> viewModel.playSearchResult(result.track().id()),
                    () -> viewModel.enqueueSearchResult(result.track().id()),
                    () -> choosePlaylistForTrack(result.track()));
        }
    }

    /**
     * Builds the two-row transport block, an optional bulk bar and the visible queue rows.
     */
    private void addQueueTabWidgets() {
        int left = bodyLeft();
        int available = bodyWidth();
        int y = bodyTop() + 18;
        addPlaybackToolbar(left, y, available, true);
        List<QueueEntry> entries = state.queue().entries();
        // The control block is two 14 px rows plus one 2 px gap; the queue starts after one more
        // 4 px section gap so it cannot visually collide with Shuffle/Repeat.
        int rowTop = y + BUTTON_HEIGHT * 2 + GAP + GAP * 2;
        rowTop = addBulkActionBar(left, rowTop, available, queueSelection, true,
                () -> openPlaylistTargetPopup(selectedQueueTracks(entries), queueSelection),
                this::openBulkQueueRemoveDialog);
        rowTop += GAP;
        if (entries.isEmpty()) return;
        int listWidth = available - LIST_SCROLLBAR_GUTTER;
        // Queue rows also use the taller 42 px thumbnail row.
        ScrollWindow window = scrollWindow(queueScrollOffset, entries.size(), rowTop, TRACK_THUMBNAIL_ROW_HEIGHT);
        queueScrollOffset = window.firstIndex();
        registerViewport(ScrollTarget.QUEUE, left, rowTop, listWidth, window, false,
                TRACK_THUMBNAIL_ROW_HEIGHT);
        // The "> " marker is shown only while the queue owns the playback, playing or paused;
        // otherwise no row is marked even if the queue has a current entry.
        boolean queueOwnsActivePlayback = viewModel.isQueuePlaybackPlaying() || viewModel.isQueuePlaybackPaused();
        for (int index = window.startInclusive(); index < window.endExclusive(); index++) {
            QueueEntry entry = entries.get(index);
            String marker = queueOwnsActivePlayback
                    ? state.queue().currentEntry()
                            .map(current -> current.id().equals(entry.id()) ? "> " : "  ")
                            .orElse("  ")
                    : "  ";
            addQueueRow(left, rowTop + (index - window.startInclusive()) * TRACK_THUMBNAIL_ROW_HEIGHT, listWidth,
                    marker + (index + 1) + ". ", trackLabel(entry.track()), entry);
        }
    }

    /**
     * Builds the folder and refresh buttons, the local transport toolbar, the filter box with its
     * Sort button, an optional bulk bar and the visible local tracks.
     */
    private void addLocalTabWidgets() {
        int left = bodyLeft();
        int available = bodyWidth();
        int y = bodyTop() + 18;
        // Two buttons of at most 220 px, centred; with available 392 each is (392-2)/2 = 195 px.
        int actionWidth = Math.min(220, (available - GAP) / 2);
        int actionsX = left + Math.max(0, (available - actionWidth * 2 - GAP) / 2);
        addIconTextButton(actionsX, y, actionWidth, VanillaIconButton.Icon.FOLDER, Component.literal("Open Music Folder"), "Open the local music folder", viewModel::openMusicFolder);
        addIconTextButton(actionsX + actionWidth + GAP, y, actionWidth, VanillaIconButton.Icon.REFRESH, Component.literal("Refresh List"), "Refresh local music list", viewModel::refreshLocalMusic);
        // The filtered and sorted list is computed once; it drives both the toolbar's play order
        // and the rows, so "Play all" follows the order on screen.
        List<MediaTrack> tracks = filterAndSortTracks(viewModel.localTracks(), localFilterValue, localSortOrder);
        y += 16;
        addLocalPlaybackToolbar(left, y, available, tracks);
        y += 16;
        // Recorded so renderTabText draws the folder path in the line left free here.
        localFolderLabelY = y;
        y += font.lineHeight + GAP;
        int sortButtonWidth = 72;
        localFilterInput = addRenderableWidget(new EditBox(font, left, y,
                available - sortButtonWidth - GAP, BUTTON_HEIGHT,
                Component.literal("Filter local music")));
        localFilterInput.setMaxLength(200);
        localFilterInput.setValue(localFilterValue);
        localFilterInput.setHint(Component.literal("Type to filter title or artist"));
        configureLiveFilter(localFilterInput, LiveFilterTarget.LOCAL);
        int sortX = left + localFilterInput.getWidth() + GAP;
        addIconTextButton(sortX, y, sortButtonWidth, VanillaIconButton.Icon.LIST, Component.literal("Sort"),
                "Choose local music sort order", () -> toggleSortMenu(SortMenuTarget.LOCAL));
        int rowTop = y + BUTTON_HEIGHT + GAP;
        rowTop = addBulkActionBar(left, rowTop, available, localSelection, false,
                () -> openPlaylistTargetPopup(selectedLocalTracks(), localSelection), null);
        rowTop += GAP;
        // Recorded even when the list has rows; renderTabText draws the hint only when the
        // unfiltered local list is empty.
        localEmptyHintY = rowTop + 10;
        if (!tracks.isEmpty()) {
            int listWidth = available - LIST_SCROLLBAR_GUTTER;
            ScrollWindow window = scrollWindow(localScrollOffset, tracks.size(), rowTop, TRACK_THUMBNAIL_ROW_HEIGHT);
            localScrollOffset = window.firstIndex();
            registerViewport(ScrollTarget.LOCAL, left, rowTop, listWidth, window, false,
                    TRACK_THUMBNAIL_ROW_HEIGHT);
            for (int index = window.startInclusive(); index < window.endExclusive(); index++) {
                MediaTrack track = tracks.get(index);
                addTrackRow(left, rowTop + (index - window.startInclusive()) * TRACK_THUMBNAIL_ROW_HEIGHT, listWidth,
                        track, localTrackSelectionPrefix(index, track), localTrackRowTitle(track), track.id(),
                        localSelection,
                        () -> selectLocalTrackForPlayback(track, () -> viewModel.playLocalTrack(track.id(), tracks)),
                        () -> viewModel.enqueueLocalTrack(track.id()),
                        () -> choosePlaylistForTrack(track));
            }
        }
        // Added after the rows so the menu paints over them; its clicks are taken by
        // handleSortMenuClick before the row widgets see them.
        addSortMenuOverlay(SortMenuTarget.LOCAL, sortX, rowTop, sortButtonWidth);
    }

    /**
     * Builds the playlist name box with Create, Import, Open Export and Refresh, the filter box
     * with Sort, the visible playlist rows, and the sort and action menus.
     */
    private void addLibraryTabWidgets() {
        int left = bodyLeft();
        int available = bodyWidth();
        int y = bodyTop() + 18;
        int createWidth = 72;
        int importWidth = 76;
        int exportWidth = 104;
        int refreshWidth = 72;
        // For example available 392 leaves 392-72-76-104-72-8 = 60 px, under 96, so the two-row
        // layout below is used; available 500 leaves 168 and everything fits on one row.
        int inlineInputWidth = available - createWidth - importWidth - exportWidth - refreshWidth - GAP * 4;
        if (inlineInputWidth >= 96) {
            playlistNameInput = addRenderableWidget(new EditBox(font, left, y, inlineInputWidth,
                    BUTTON_HEIGHT, Component.literal("New playlist name")));
            playlistNameInput.setMaxLength(120);
            playlistNameInput.setValue(playlistNameInputValue);
            playlistNameInput.setHint(Component.literal("New playlist name"));
            int actionX = left + playlistNameInput.getWidth() + GAP;
            addIconTextButton(actionX, y, createWidth, VanillaIconButton.Icon.ADD,
                    Component.literal("Create"), "Create playlist", this::createPlaylist);
            addIconTextButton(actionX + createWidth + GAP, y, importWidth, VanillaIconButton.Icon.FOLDER,
                    Component.literal("Import"), "Browse playlist files in the managed import folder",
                    this::openPlaylistImportView);
            addIconTextButton(actionX + createWidth + importWidth + GAP * 2, y, exportWidth,
                    VanillaIconButton.Icon.FOLDER, Component.literal("Open Export"),
                    "Open and scan the playlist export folder", viewModel::openPlaylistExportFolder);
            addIconTextButton(actionX + createWidth + importWidth + exportWidth + GAP * 3, y,
                    refreshWidth, VanillaIconButton.Icon.REFRESH,
                    Component.literal("Refresh"), "Refresh playlists", viewModel::refresh);
            y += 16;
        } else {
            // Narrow layout: the name box and Create on the first row, then Import, Export and
            // Refresh sharing the second.
            int inputWidth = Math.max(96, available - createWidth - GAP);
            playlistNameInput = addRenderableWidget(new EditBox(font, left, y, inputWidth,
                    BUTTON_HEIGHT, Component.literal("New playlist name")));
            playlistNameInput.setMaxLength(120);
            playlistNameInput.setValue(playlistNameInputValue);
            playlistNameInput.setHint(Component.literal("New playlist name"));
            addIconTextButton(left + inputWidth + GAP, y, Math.max(0, available - inputWidth - GAP),
                    VanillaIconButton.Icon.ADD, Component.literal("Create"), "Create playlist", this::createPlaylist);
            y += 16;
            int actionWidth = Math.max(64, (available - GAP * 2) / 3);
            addIconTextButton(left, y, actionWidth, VanillaIconButton.Icon.FOLDER,
                    Component.literal("Import"), "Browse playlist files in the managed import folder",
                    this::openPlaylistImportView);
            addIconTextButton(left + actionWidth + GAP, y, actionWidth, VanillaIconButton.Icon.FOLDER,
                    Component.literal("Export"), "Open and scan the playlist export folder",
                    viewModel::openPlaylistExportFolder);
            addIconTextButton(left + (actionWidth + GAP) * 2, y,
                    Math.max(0, available - (actionWidth + GAP) * 2),
                    VanillaIconButton.Icon.REFRESH, Component.literal("Refresh"),
                    "Refresh playlists", viewModel::refresh);
            y += 16;
        }
        int sortButtonWidth = 72;
        playlistFilterInput = addRenderableWidget(new EditBox(font, left, y,
                available - sortButtonWidth - GAP, BUTTON_HEIGHT,
                Component.literal("Filter playlists")));
        playlistFilterInput.setMaxLength(200);
        playlistFilterInput.setValue(playlistFilterValue);
        playlistFilterInput.setHint(Component.literal("Type to filter playlist name"));
        configureLiveFilter(playlistFilterInput, LiveFilterTarget.PLAYLISTS);
        int sortX = left + playlistFilterInput.getWidth() + GAP;
        addIconTextButton(sortX, y, sortButtonWidth, VanillaIconButton.Icon.LIST, Component.literal("Sort"),
                "Choose playlist sort order", () -> toggleSortMenu(SortMenuTarget.PLAYLISTS));
        // Rows show the filtered and sorted playlists; the numbers count positions in this list,
        // not in the stored order.
        List<Playlist> playlists = filterAndSortPlaylists(state.playlists(), playlistFilterValue, playlistSortOrder);
        int listTop = y + BUTTON_HEIGHT + GAP;
        if (!playlists.isEmpty()) {
            int listWidth = available - LIST_SCROLLBAR_GUTTER;
            ScrollWindow window = scrollWindow(playlistScrollOffset, playlists.size(), listTop);
            playlistScrollOffset = window.firstIndex();
            registerViewport(ScrollTarget.PLAYLISTS, left, listTop, listWidth, window, false);
            for (int index = window.startInclusive(); index < window.endExclusive(); index++) {
                Playlist playlist = playlists.get(index);
                addPlaylistRow(left, listTop + (index - window.startInclusive()) * ROW_HEIGHT, listWidth,
                        index, playlist);
            }
        }
        addSortMenuOverlay(SortMenuTarget.PLAYLISTS, sortX, listTop, sortButtonWidth);
        // Builds the action menu from the anchor that addPlaylistRow recorded; if the anchored row
        // is scrolled out of view, no anchor exists and the menu is not shown.
        addPlaylistActionMenuOverlay();
    }

    /**
     * Builds the import view: Library, Open Import and Refresh, the folder label line, and one
     * button per candidate file found by the last scan.
     */
    private void addPlaylistImportTabWidgets() {
        int left = bodyLeft();
        int available = bodyWidth();
        int y = bodyTop() + 18;
        int backWidth = 96;
        int openWidth = 128;
        int refreshWidth = 92;
        addIconTextButton(left, y, backWidth, VanillaIconButton.Icon.PREVIOUS,
                Component.literal("Library"), "Return to playlist library", this::returnToLibrary);
        addIconTextButton(left + backWidth + GAP, y, openWidth, VanillaIconButton.Icon.FOLDER,
                Component.literal("Open Import"), "Open the playlist import folder", this::openPlaylistImportFolderOnly);
        addIconTextButton(left + backWidth + openWidth + GAP * 2, y, refreshWidth,
                VanillaIconButton.Icon.REFRESH, Component.literal("Refresh"),
                "Rescan playlist import files", () -> requestPlaylistImportCandidateScan(true));

        // The folder label sits below the toolbar row plus two gaps, and the list starts one text
        // line and two gaps below that.
        playlistImportFolderLabelY = y + PAGE_CONTROL_HEIGHT + GAP + GAP;
        int listTop = playlistImportFolderLabelY + font.lineHeight + GAP + GAP;
        // With no candidates only the hint position is recorded; no viewport is registered.
        if (playlistImportCandidates.isEmpty()) {
            playlistImportEmptyHintY = listTop + 8;
            return;
        }
        int listWidth = available - LIST_SCROLLBAR_GUTTER;
        ScrollWindow window = scrollWindow(playlistImportScrollOffset, playlistImportCandidates.size(), listTop);
        playlistImportScrollOffset = window.firstIndex();
        registerViewport(ScrollTarget.PLAYLIST_IMPORT, left, listTop, listWidth, window, false);
        for (int index = window.startInclusive(); index < window.endExclusive(); index++) {
            PlaylistExchangeFileCandidate candidate = playlistImportCandidates.get(index);
            int rowY = listTop + (index - window.startInclusive()) * ROW_HEIGHT;
            // Labels read "fileName [EXT]", with the extension in upper case, shortened to the row
            // width.
            String label = shorten(candidate.fileName() + " [" + candidate.format().extension().toUpperCase(
                    Locale.ROOT) + "]", listWidth - 8);
            addIconTextButton(left, rowY, listWidth, VanillaIconButton.Icon.LIST,
                    Component.literal(label), "Import " + candidate.file(),
                    () -> importPlaylistCandidate(candidate));
        }
    }

    /**
     * Builds the opened playlist's view: Library and Current, then, if the playlist still exists,
     * its transport toolbar, filter and Sort, an optional bulk bar, the visible entries and the
     * two menus.
     */
    private void addPlaylistDetailTabWidgets() {
        int left = bodyLeft();
        int available = bodyWidth();
        int y = bodyTop() + 18;
        Optional<Playlist> playlist = openedPlaylist();
        int backWidth = 112;
        int currentWidth = 112;
        addIconTextButton(left, y, backWidth, VanillaIconButton.Icon.PREVIOUS,
                Component.literal("Library"), "Back to playlist library", this::returnToLibrary);
        addIconTextButton(left + backWidth + GAP, y, currentWidth, VanillaIconButton.Icon.ADD,
                Component.literal("Current"), "Add current track to playlist", viewModel::addLastResolvedToSelectedPlaylist);
        // A deleted playlist leaves only the two top buttons; renderTabText then explains that it
        // no longer exists.
        if (playlist.isEmpty()) return;
        Playlist selected = playlist.get();
        List<PlaylistEntry> entries = filterAndSortPlaylistEntries(selected.entries(),
                playlistDetailFilterValue, playlistDetailSortOrder);
        y += 16;
        addPlaylistPlaybackToolbar(left, y, available, entries);
        y += 16;
        int sortButtonWidth = 72;
        playlistDetailFilterInput = addRenderableWidget(new EditBox(font, left, y,
                available - sortButtonWidth - GAP, BUTTON_HEIGHT, Component.literal("Filter playlist tracks")));
        playlistDetailFilterInput.setMaxLength(200);
        playlistDetailFilterInput.setValue(playlistDetailFilterValue);
        playlistDetailFilterInput.setHint(Component.literal("Type to filter title or artist"));
        configureLiveFilter(playlistDetailFilterInput, LiveFilterTarget.PLAYLIST_DETAIL);
        int sortX = left + playlistDetailFilterInput.getWidth() + GAP;
        addIconTextButton(sortX, y, sortButtonWidth, VanillaIconButton.Icon.LIST, Component.literal("Sort"),
                "Choose playlist track sort order", () -> toggleSortMenu(SortMenuTarget.PLAYLIST_DETAIL));
        int rowTop = y + BUTTON_HEIGHT + GAP;
        rowTop = addBulkActionBar(left, rowTop, available, playlistDetailSelection, true,
                () -> openPlaylistTargetPopup(selectedPlaylistDetailTracks(selected), playlistDetailSelection),
                () -> openBulkPlaylistRemoveDialog(selected));
        rowTop += GAP;
        if (!entries.isEmpty()) {
            int listWidth = available - LIST_SCROLLBAR_GUTTER;
            ScrollWindow window = scrollWindow(playlistDetailScrollOffset, entries.size(), rowTop, TRACK_THUMBNAIL_ROW_HEIGHT);
            playlistDetailScrollOffset = window.firstIndex();
            registerViewport(ScrollTarget.PLAYLIST_DETAIL, left, rowTop, listWidth, window, false,
                    TRACK_THUMBNAIL_ROW_HEIGHT);
            for (int index = window.startInclusive(); index < window.endExclusive(); index++) {
                PlaylistEntry entry = entries.get(index);
                // The "> " part of the prefix marks the entry that the view-model's playlist
                // playback has selected.
                addPlaylistTrackRow(left, rowTop + (index - window.startInclusive()) * TRACK_THUMBNAIL_ROW_HEIGHT, listWidth,
                        playlistEntrySelectionPrefix(index, entry), playlistTrackRowTitle(entry), selected, entry);
            }
        }
        addSortMenuOverlay(SortMenuTarget.PLAYLIST_DETAIL, sortX, rowTop, sortButtonWidth);
        // Sets up only the hit area of the reorder menu; it is painted in the foreground pass.
        addPlaylistTrackActionMenuOverlay(selected);
    }

    /**
     * Builds the single-track picker: a Back button and one button per playlist, in stored order
     * and unfiltered.
     */
    private void addPlaylistPickerTabWidgets() {
        int left = bodyLeft();
        int available = bodyWidth();
        int y = bodyTop() + 18;
        addIconTextButton(left, y, 118, VanillaIconButton.Icon.PREVIOUS,
                Component.literal("Back"), "Cancel playlist selection", this::returnToPreviousTrackTab);
        // Without a pending track only Back is shown.
        if (pendingPlaylistTrack == null) return;
        List<Playlist> playlists = state.playlists();
        int rowTop = y + BUTTON_HEIGHT + GAP * 4;
        if (playlists.isEmpty()) return;
        int listWidth = available - LIST_SCROLLBAR_GUTTER;
        // Shares playlistScrollOffset and the PLAYLISTS target with the Library list;
        // choosePlaylistForTrack resets the offset to 0 when the picker opens.
        ScrollWindow window = scrollWindow(playlistScrollOffset, playlists.size(), rowTop);
        playlistScrollOffset = window.firstIndex();
        registerViewport(ScrollTarget.PLAYLISTS, left, rowTop, listWidth, window, false);
        for (int index = window.startInclusive(); index < window.endExclusive(); index++) {
            Playlist playlist = playlists.get(index);
            int rowY = rowTop + (index - window.startInclusive()) * ROW_HEIGHT;
            addThemedButton(left, rowY, listWidth, ROW_HEIGHT,
                    Component.literal(shorten(playlist.name() + " (" + playlist.entries().size() + ")",
                            listWidth - BUTTON_TEXT_PADDING)), () -> addPendingTrackToPlaylist(playlist),
                    MusicPlayerButton.Tone.SECONDARY);
        }
    }

    /**
     * Rebuilds right after the action, so icons and tooltips read the view-model's playback flags
     * again.
     */
    private void invokeAndRebuild(Runnable action) {
        Objects.requireNonNull(action, "action").run();
        rebuildWidgets();
    }

    /**
     * Recomputes the same filtered and sorted entries the detail view shows, used as the playback
     * context when an entry starts.
     */
    private List<PlaylistEntry> currentVisiblePlaylistEntries() {
        return openedPlaylist()
                .map(playlist -> filterAndSortPlaylistEntries(playlist.entries(),
                        playlistDetailFilterValue, playlistDetailSortOrder))
                .orElseGet(List::of);
    }

    /**
     * The visible order is frozen with List.copyOf at build time, so the toolbar's play-all uses
     * the list the user saw.
     */
    private void addLocalPlaybackToolbar(int x, int y, int availableWidth, List<MediaTrack> visibleTracks) {
        List<MediaTrack> transportOrder = List.copyOf(Objects.requireNonNull(visibleTracks, "visibleTracks"));
        addScopedPlaybackToolbar(
                x,
                y,
                availableWidth,
                "local track",
                () -> invokeAndRebuild(viewModel::previousLocalTrack),
                () -> invokeAndRebuild(() -> viewModel.togglePauseOrPlayLocalLibrary(transportOrder)),
                () -> invokeAndRebuild(viewModel::nextLocalTrack),
                localTransportIcon(),
                localPauseTooltip());
    }

    private boolean hasPlayerTabToggleablePlayback() {
        return viewModel.isPlayerTabPlaybackActive();
    }

    private void addPlaylistPlaybackToolbar(int x, int y, int availableWidth, List<PlaylistEntry> visibleEntries) {
        List<PlaylistEntry> transportOrder = List.copyOf(Objects.requireNonNull(visibleEntries, "visibleEntries"));
        addScopedPlaybackToolbar(
                x,
                y,
                availableWidth,
                "playlist track",
                () -> invokeAndRebuild(viewModel::previousPlaylistTrack),
                () -> invokeAndRebuild(() -> viewModel.togglePauseOrPlaySelectedPlaylist(transportOrder)),
                () -> invokeAndRebuild(viewModel::nextPlaylistTrack),
                playlistTransportIcon(),
                playlistPauseTooltip());
    }

    /**
     * Centres five 14 px controls (shuffle, previous, play/pause, next, repeat) in 5*14+4*2 = 78
     * px. Previous and next always run through invokeSupersedingTransport, while play/pause is
     * disabled and guarded during an operation; shuffle and repeat are shown toggled when on.
     */
    private void addScopedPlaybackToolbar(
            int x,
            int y,
            int availableWidth,
            String sourceLabel,
            Runnable previous,
            Runnable togglePlayPause,
            Runnable next,
            VanillaIconButton.Icon playPauseIcon,
            String playPauseTooltip) {
        int controlSize = BUTTON_HEIGHT;
        int controlCount = 5;
        int controlsWidth = controlCount * controlSize + GAP * (controlCount - 1);
        int startX = x + Math.max(0, (availableWidth - controlsWidth) / 2);
        VanillaIconButton shuffle = addIconButton(startX, y, VanillaIconButton.Icon.SHUFFLE,
                "Shuffle: " + (state.queue().shuffleEnabled() ? "ON" : "OFF"),
                viewModel::toggleShuffle);
        shuffle.setToggled(state.queue().shuffleEnabled());
        addIconButton(startX + controlSize + GAP, y, VanillaIconButton.Icon.PREVIOUS,
                "Previous " + sourceLabel,
                () -> invokeSupersedingTransport(previous));
        disableDuringTransportTransition(addIconButton(startX + (controlSize + GAP) * 2, y, playPauseIcon,
                playPauseTooltip, () -> invokeTransportWhenReady(togglePlayPause)));
        addIconButton(startX + (controlSize + GAP) * 3, y, VanillaIconButton.Icon.NEXT,
                "Next " + sourceLabel,
                () -> invokeSupersedingTransport(next));
        VanillaIconButton repeat = addIconButton(startX + (controlSize + GAP) * 4, y,
                repeatIcon(), "Repeat: " + state.queue().repeatMode().name(), viewModel::cycleRepeatMode);
        repeat.setToggled(state.queue().repeatMode() != RepeatMode.OFF);
    }

    private VanillaIconButton.Icon repeatIcon() {
        return state.queue().repeatMode() == RepeatMode.ONE
                ? VanillaIconButton.Icon.REPEAT_ONE
                : VanillaIconButton.Icon.REPEAT;
    }

    private VanillaIconButton.Icon playlistTransportIcon() {
        return viewModel.isPlaylistPlaybackPlaying()
                ? VanillaIconButton.Icon.PAUSE
                : VanillaIconButton.Icon.PLAY;
    }

    private String playlistPauseTooltip() {
        if (viewModel.isPlaylistPlaybackPlaying()) return "Pause playlist playback";
        if (viewModel.isPlaylistPlaybackPaused()) return "Resume playlist playback";
        return "Play all tracks in this playlist";
    }

    private String playerPauseLabel() {
        return viewModel.isPlayerTabPlaybackPlaying() ? "Pause" : "Resume";
    }

    private String playerPauseTooltip() {
        return viewModel.isPlayerTabPlaybackPlaying()
                ? "Pause Player URL playback"
                : "Resume Player URL playback";
    }

    private VanillaIconButton.Icon localTransportIcon() {
        return viewModel.isLocalPlaybackPlaying()
                ? VanillaIconButton.Icon.PAUSE
                : VanillaIconButton.Icon.PLAY;
    }

    private String localPauseTooltip() {
        if (viewModel.isLocalPlaybackPlaying()) return "Pause local playback";
        if (viewModel.isLocalPlaybackPaused()) return "Resume local playback";
        return "Play all local tracks";
    }

    /**
     * Centres a top row of previous, play/pause and next (3*14+2*2 = 46 px) and, when
     * queueCommands is set, a lower row of stop, repeat, shuffle and clear (4*14+3*2 = 62 px) one
     * button height plus a gap below.
     */
    private void addPlaybackToolbar(int x, int y, int availableWidth, boolean queueCommands) {
        int controlSize = BUTTON_HEIGHT;
        int topCount = 3;
        int topWidth = topCount * controlSize + GAP * (topCount - 1);
        int topStartX = x + Math.max(0, (availableWidth - topWidth) / 2);
        addIconButton(topStartX, y, VanillaIconButton.Icon.PREVIOUS, "Previous track",
                () -> invokeSupersedingTransport(viewModel::skipPrevious));
        disableDuringTransportTransition(addIconButton(topStartX + controlSize + GAP, y,
                queueTransportIcon(), queuePauseTooltip(),
                () -> invokeTransportWhenReady(viewModel::togglePauseOrStartQueue)));
        addIconButton(topStartX + (controlSize + GAP) * 2, y, VanillaIconButton.Icon.NEXT, "Next track",
                () -> invokeSupersedingTransport(viewModel::skipNext));
        if (!queueCommands) return;
        VanillaIconButton.Icon[] lowerIcons = {VanillaIconButton.Icon.STOP, repeatIcon(), VanillaIconButton.Icon.SHUFFLE, VanillaIconButton.Icon.REMOVE};
        Runnable[] lowerActions = {viewModel::stopQueuePlayback, viewModel::cycleRepeatMode, viewModel::toggleShuffle, viewModel::clearQueue};
        String[] lowerTooltips = {"Stop playback", "Repeat: " + state.queue().repeatMode().name(), "Shuffle: " + (state.queue().shuffleEnabled() ? "ON" : "OFF"), "Clear queue"};
        int lowerWidth = lowerIcons.length * controlSize + GAP * (lowerIcons.length - 1);
        int lowerStartX = x + Math.max(0, (availableWidth - lowerWidth) / 2);
        int lowerY = y + controlSize + GAP;
        for (int index = 0; index < lowerIcons.length; index++) {
            VanillaIconButton button = addIconButton(lowerStartX + index * (controlSize + GAP), lowerY,
                    lowerIcons[index], lowerTooltips[index], lowerActions[index]);
            // Only the stop button is disabled during an operation; repeat, shuffle and clear stay
            // active.
            if (lowerIcons[index] == VanillaIconButton.Icon.STOP) {
                disableDuringTransportTransition(button);
            }
            // Repeat is matched by both icons because repeatIcon() returns REPEAT_ONE in ONE mode.
            if (lowerIcons[index] == VanillaIconButton.Icon.REPEAT || lowerIcons[index] == VanillaIconButton.Icon.REPEAT_ONE) {
                button.setToggled(state.queue().repeatMode() != RepeatMode.OFF);
            } else if (lowerIcons[index] == VanillaIconButton.Icon.SHUFFLE) {
                button.setToggled(state.queue().shuffleEnabled());
            }
        }
    }

    /**
     * Lays a track row out as checkbox, thumbnail, title, add-to-queue and choose-playlist. The
     * title takes what the four 42 px squares and four gaps leave: for a 384 px list, 384-168-8 =
     * 208 px.
     */
    private void addTrackRow(int x, int y, int width, MediaTrack thumbnailTrack, String staticPrefix, String title, UUID selectionId,
                             TrackSelectionModel selectionModel, Runnable playAction, Runnable queueAction, Runnable playlistAction) {
        int rowHeight = TRACK_THUMBNAIL_ROW_HEIGHT;
        int iconWidth = rowHeight;
        int checkboxWidth = rowHeight;
        int thumbnailWidth = rowHeight;
        int titleWidth = width - checkboxWidth - thumbnailWidth - iconWidth * 2 - GAP * 4;
        addSelectionToggle(x, y, checkboxWidth, selectionId, selectionModel);
        int thumbnailX = x + checkboxWidth + GAP;
        addThumbnail(thumbnailX, y, thumbnailWidth, thumbnailTrack);
        int titleX = thumbnailX + thumbnailWidth + GAP;
        // The title's play action is disabled and guarded during an operation; the queue and
        // playlist buttons are not.
        disableDuringTransportTransition(addLeftAlignedMarqueeButton(titleX, y, titleWidth, rowHeight,
                staticPrefix, title, "Play " + staticPrefix + title,
                () -> invokeTransportWhenReady(playAction)));
        addSizedIconButton(titleX + titleWidth + GAP, y, iconWidth,
                VanillaIconButton.Icon.ADD, "Add to queue", queueAction);
        addSizedIconButton(titleX + titleWidth + GAP + iconWidth + GAP, y, iconWidth,
                VanillaIconButton.Icon.LIST, "Choose playlist", playlistAction);
        // The hit box spans the whole row so a ctrl-click anywhere on it toggles the selection.
        registerTrackRowHitBox(x, y, width, rowHeight, selectionId, selectionModel);
    }

    /**
     * Same layout as addTrackRow, with choose-playlist then remove; selection is keyed by the
     * queue entry id, so duplicates of a track are selected separately.
     */
    private void addQueueRow(int x, int y, int width, String staticPrefix, String title, QueueEntry entry) {
        int rowHeight = TRACK_THUMBNAIL_ROW_HEIGHT;
        int iconWidth = rowHeight;
        int checkboxWidth = rowHeight;
        int thumbnailWidth = rowHeight;
        int titleWidth = width - checkboxWidth - thumbnailWidth - iconWidth * 2 - GAP * 4;
        addSelectionToggle(x, y, checkboxWidth, entry.id(), queueSelection);
        int thumbnailX = x + checkboxWidth + GAP;
        addThumbnail(thumbnailX, y, thumbnailWidth, entry.track());
        int titleX = thumbnailX + thumbnailWidth + GAP;
        disableDuringTransportTransition(addLeftAlignedMarqueeButton(titleX, y, titleWidth, rowHeight,
                staticPrefix, title, "Play " + staticPrefix + title,
                () -> invokeTransportWhenReady(() -> viewModel.playQueueEntry(entry.id()))));
        addSizedIconButton(titleX + titleWidth + GAP, y, iconWidth,
                VanillaIconButton.Icon.LIST, "Choose playlist", () -> choosePlaylistForTrack(entry.track()));
        addSizedIconButton(titleX + titleWidth + GAP + iconWidth + GAP, y, iconWidth,
                VanillaIconButton.Icon.REMOVE, "Remove from queue", () -> viewModel.removeQueueEntry(entry.id()));
        registerTrackRowHitBox(x, y, width, rowHeight, entry.id(), queueSelection);
    }

    /**
     * A playlist row is a marquee button that opens the playlist, followed by one 12 px actions
     * button.
     */
    private void addPlaylistRow(int x, int y, int width, int zeroBasedIndex, Playlist playlist) {
        int iconWidth = ROW_HEIGHT;
        // Reserve the actions button and its gap before sizing the scrolling label.
        int reservedControls = iconWidth * 1 + GAP * 1;
        int titleWidth = width - reservedControls;
        // Only the playlist name scrolls; the index prefix and track-count suffix stay fixed.
        String staticPrefix = (zeroBasedIndex + 1) + ". ";
        String staticSuffix = playlistRowStaticSuffix(playlist);
        addLeftAlignedMarqueeButton(x, y, titleWidth, ROW_HEIGHT, staticPrefix, playlist.name(),
                staticSuffix, "Open playlist " + playlist.name(), () -> openPlaylist(playlist));
        int actionsX = x + titleWidth + GAP;
        addSizedIconButton(actionsX, y, iconWidth, VanillaIconButton.Icon.MORE,
                "Playlist actions", () -> togglePlaylistActionMenu(playlist.id()));
        // The anchor is recorded only while the row with the open menu is in view.
        if (playlist.id().equals(openPlaylistActionMenuPlaylistId)) {
            playlistActionMenuAnchor = new PlaylistActionMenuAnchor(playlist.id(), actionsX, y, iconWidth);
        }
    }

    /**
     * Lays a playlist entry out as checkbox, thumbnail, title, drag grip, reorder menu and remove.
     * For a 384 px list the title gets 384-5*42-10 = 164 px.
     */
    private void addPlaylistTrackRow(int x, int y, int width, String staticPrefix, String title, Playlist playlist, PlaylistEntry entry) {
        int rowHeight = TRACK_THUMBNAIL_ROW_HEIGHT;
        int iconWidth = rowHeight;
        int checkboxWidth = rowHeight;
        int thumbnailWidth = rowHeight;
        // The title is the only flexible segment; checkbox, thumbnail and the three controls are fixed squares.
        int titleWidth = width - checkboxWidth - thumbnailWidth - iconWidth * 3 - GAP * 5;
        addSelectionToggle(x, y, checkboxWidth, entry.id(), playlistDetailSelection);
        int thumbnailX = x + checkboxWidth + GAP;
        addThumbnail(thumbnailX, y, thumbnailWidth, entry.track());
        int playX = thumbnailX + thumbnailWidth + GAP;
        disableDuringTransportTransition(addLeftAlignedMarqueeButton(playX, y, titleWidth, rowHeight,
                staticPrefix, title, "Play " + staticPrefix + title,
                () -> invokeTransportWhenReady(() -> playPlaylistEntry(entry))));
        // The title's hit box lets mouseClicked take a plain left press on the title before the
        // widgets, so releasing without moving plays the entry and moving far enough starts a
        // drag.
        playlistTrackPointerPressHitBoxes.add(new PlaylistTrackPointerPressHitBox(
                playlist.id(), entry.id(), playX, y, titleWidth, rowHeight));
        int dragHandleX = playX + titleWidth + GAP;
        boolean reorderAvailable = canReorderPlaylistDetail(playlist);
        addPlaylistDragHandle(dragHandleX, y, iconWidth, playlist, entry, reorderAvailable);
        int actionsX = dragHandleX + iconWidth + GAP;
        addSizedIconButton(actionsX, y, iconWidth, VanillaIconButton.Icon.MORE,
                reorderAvailable
                        ? "Track reorder actions"
                        : "Reordering requires Playlist order with no filter",
                () -> togglePlaylistTrackActionMenu(playlist, entry));
        if (entry.id().equals(openPlaylistTrackActionMenuEntryId)) {
            playlistTrackActionMenuAnchor = new PlaylistTrackActionMenuAnchor(
                    playlist.id(), entry.id(), actionsX, y, iconWidth);
        }
        int removeX = actionsX + iconWidth + GAP;
        addSizedIconButton(removeX, y, iconWidth, VanillaIconButton.Icon.REMOVE, "Remove from playlist", () -> viewModel.removePlaylistEntry(playlist.id(), entry.id()));
        // Drop targets are registered only when reordering is allowed, so a drag over a filtered
        // or sorted list finds no target.
        if (reorderAvailable) {
            playlistDropTargets.add(new PlaylistDropTarget(playlist.id(), entry.id(), x, y, width, TRACK_THUMBNAIL_ROW_HEIGHT));
        }
        registerTrackRowHitBox(x, y, width, rowHeight, entry.id(), playlistDetailSelection);
    }

    private void addPlaylistDragHandle(int x, int y, int size, Playlist playlist, PlaylistEntry entry, boolean active) {
        // The grip is only painted here; pressing it is handled by the screen's own mouse handlers,
        // since widgets are recreated on every rebuild and could not keep a drag alive.
        playlistDragHandleHitBoxes.add(new PlaylistDragHandleHitBox(playlist.id(), entry.id(), x, y, size, active));
        addRenderableOnly((graphics, mouseX, mouseY, partialTick) -> {
            // Hover highlight only for an active grip; the grip of the entry being dragged stays
            // highlighted.
            boolean hovered = active && mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
            boolean dragging = playlistDragState.isPresent() && playlistDragState.entryId().equals(entry.id());
            int top = !active ? 0xFF202020 : (hovered || dragging) ? 0xFF45546B : 0xFF383838;
            int bottom = !active ? 0xFF151515 : (hovered || dragging) ? 0xFF2B3546 : 0xFF202020;
            int border = !active ? 0xFF222222 : (hovered || dragging) ? 0xFFBEE6FF : 0xFF050505;
            int glyph = !active ? 0xFF5A5A5A : (hovered || dragging) ? 0xFFE0F3FF : 0xFFB9A7FF;
            graphics.fillGradient(x, y, x + size, y + size, top, bottom);
            graphics.hLine(x, x + size - 1, y, border);
            graphics.vLine(x, y, y + size - 1, border);
            graphics.hLine(x, x + size - 1, y + size - 1, 0xFF050505);
            graphics.vLine(x + size - 1, y, y + size - 1, 0xFF050505);
            // Three 6 px lines, 3 px apart, centred in the square; for size 42 they start 17 px
            // below the top.
            int left = x + size / 2 - 3;
            int glyphStartY = y + Math.max(2, (size - 7) / 2);
            for (int row = 0; row < 3; row++) {
                int glyphY = glyphStartY + row * 3;
                graphics.fill(left, glyphY, left + 6, glyphY + 1, glyph);
            }
        });
    }

    private void addThumbnail(int x, int y, int size, MediaTrack track) {
        addRenderableOnly((graphics, mouseX, mouseY, partialTick) -> drawThumbnail(graphics, x, y, size, track));
    }

    /**
     * Draws a framed dark square and, if the thumbnail service returns a texture, the image inside
     * the 1 px frame.
     */
    private void drawThumbnail(GuiGraphics graphics, int x, int y, int size, MediaTrack track) {
        graphics.fill(x, y, x + size, y + size, 0xFF1B1B1B);
        graphics.hLine(x, x + size - 1, y, 0xFF505050);
        graphics.vLine(x, y, y + size - 1, 0xFF505050);
        graphics.hLine(x, x + size - 1, y + size - 1, 0xFF050505);
        graphics.vLine(x + size - 1, y, y + size - 1, 0xFF050505);
        MusicPlayerClientServices.thumbnailService().requestTexture(track)
                .ifPresent(texture -> blitThumbnail(graphics, texture, x + 1, y + 1, Math.max(1, size - 2)));
    }

    /**
     * Fits the whole texture inside the square while keeping its aspect ratio: ThumbnailAspectFit
     * gives an offset and scale, the pose is moved and scaled, and the full texture is drawn at
     * 0,0. The pose is popped in finally so a failure cannot leave the transform applied.
     */
    private static void blitThumbnail(GuiGraphics graphics, ThumbnailTexture texture, int x, int y, int size) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        ThumbnailAspectFit fit = ThumbnailAspectFit.contain(size, texture.width(), texture.height());
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(x + fit.offsetX(), y + fit.offsetY(), 0.0F);
            graphics.pose().scale(fit.scale(), fit.scale(), 1.0F);
            graphics.blit(texture.location(), 0, 0, 0.0F, 0.0F,
                    texture.width(), texture.height(), texture.width(), texture.height());
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Draws the active track's thumbnail, scrolling title and position/duration under the Player
     * tab's buttons while Player-tab playback is active.
     */
    private void renderPlayerThumbnailBlock(GuiGraphics graphics) {
        if (activeTab != PlayerTab.PLAYER || !viewModel.isPlayerTabPlaybackActive()) return;
        Optional<MediaTrack> active = state.activeTrack();
        if (active.isEmpty()) return;
        int thumbnailSize = PLAYER_THUMBNAIL_SIZE;
        // The block starts below the action row: the URL box is at +18, the action row at +34 and
        // 14 px tall, so +50 leaves a 2 px gap; the Pause/Resume row adds 16 more.
        int blockY = bodyTop() + 18 + 32;
        if (hasPlayerTabToggleablePlayback()) {
            blockY += 16;
        }
        int blockWidth = Math.min(bodyWidth(), 300);
        int left = bodyLeft() + Math.max(0, (bodyWidth() - blockWidth) / 2);
        graphics.fill(left, blockY, left + blockWidth, blockY + thumbnailSize, 0xA8000000);
        drawThumbnail(graphics, left + 2, blockY + 2, thumbnailSize - 4, active.get());
        int textX = left + thumbnailSize + GAP + 2;
        int textWidth = Math.max(20, blockWidth - thumbnailSize - GAP * 2 - 4);
        MarqueeTextRenderer.draw(graphics, font, trackLabel(active.get()), textX, blockY + 6,
                textWidth, PRIMARY_TEXT_COLOR, System.currentTimeMillis());
        Duration position = MusicPlayerClientServices.playerService().currentSession()
                .map(snapshot -> snapshot.position())
                .orElse(Duration.ZERO);
        // "?:??" stands in when the track has no known duration.
        String total = active.get().duration().map(MusicPlayerScreen::formatDuration).orElse("?:??");
        graphics.drawString(font, formatDuration(position) + " / " + total, textX, blockY + 25,
                MUTED_TEXT_COLOR);
    }

    /**
     * Formats whole seconds as minutes:seconds: 125 s gives "2:05", 3725 s gives "62:05", and
     * negative durations show "0:00".
     */
    private static String formatDuration(Duration duration) {
        long seconds = Math.max(0L, duration.toSeconds());
        return (seconds / 60L) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60L);
    }

    /**
     * The checkbox icon and tooltip follow the model at build time; toggling rebuilds so the icon
     * changes.
     */
    private void addSelectionToggle(int x, int y, int size, UUID selectionId, TrackSelectionModel selectionModel) {
        boolean selected = selectionModel.isSelected(selectionId);
        addSizedIconButton(x, y, size,
                selected ? VanillaIconButton.Icon.CHECKBOX_CHECKED : VanillaIconButton.Icon.CHECKBOX_EMPTY,
                selected ? "Deselect track" : "Select track",
                () -> toggleTrackSelection(selectionModel, selectionId));
    }

    private void toggleTrackSelection(TrackSelectionModel selectionModel, UUID selectionId) {
        selectionModel.toggle(Objects.requireNonNull(selectionId, "selectionId"));
        rebuildWidgets();
    }

    private void registerTrackRowHitBox(int x, int y, int width, int height, UUID selectionId,
                                        TrackSelectionModel selectionModel) {
        trackRowHitBoxes.add(new TrackRowHitBox(x, y, width, Math.max(1, height), selectionId, selectionModel));
    }

    /**
     * "> " marks the local track that the view-model's scoped playback has selected; for index 0
     * this gives "> 1. ", otherwise "  1. ".
     */
    private String localTrackSelectionPrefix(int zeroBasedIndex, MediaTrack track) {
        boolean selected = viewModel.isScopedLocalTrackSelected(track.id());
        return (selected ? "> " : "  ") + (zeroBasedIndex + 1) + ". ";
    }

    private String playlistEntrySelectionPrefix(int zeroBasedIndex, PlaylistEntry entry) {
        boolean selected = viewModel.isScopedPlaylistEntrySelected(entry.id());
        return (selected ? "> " : "  ") + (zeroBasedIndex + 1) + ". ";
    }

    // Runs the playback action for a row and rebuilds so the "> " markers follow the new selection.
    private void selectLocalTrackForPlayback(MediaTrack track, Runnable action) {
        Objects.requireNonNull(track, "track");
        Objects.requireNonNull(action, "action").run();
        rebuildWidgets();
    }

    /**
     * Runs the playback action and rebuilds so the "> " markers follow the new selection.
     */
    private void selectPlaylistEntryForPlayback(PlaylistEntry entry, Runnable action) {
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(action, "action").run();
        rebuildWidgets();
    }

    private boolean transportTransitionInProgress() {
        // Checks for null because the state may be read before a snapshot exists.
        return state != null && state.operationInProgress();
    }

    /**
     * While an operation runs the action is dropped silently, not queued.
     */
    private void invokeTransportWhenReady(Runnable action) {
        if (transportTransitionInProgress()) return;
        Objects.requireNonNull(action, "action").run();
    }

    /**
     * Runs without the busy check, so previous and next can replace a transition still in
     * progress.
     */
    private void invokeSupersedingTransport(Runnable action) {
        Objects.requireNonNull(action, "action").run();
    }

    // Controls stay visible but inactive while an operation is in progress.
    private <T extends AbstractWidget> T disableDuringTransportTransition(T widget) {
        Objects.requireNonNull(widget, "widget");
        // The state read at build time decides; a disabled control becomes active again only on
        // the next rebuild.
        if (transportTransitionInProgress()) {
            widget.active = false;
        }
        return widget;
    }

    private LeftAlignedMarqueeButton addLeftAlignedMarqueeButton(int x, int y, int width, int height,
            String staticPrefix, String scrollingLabel, String tooltip, Runnable action) {
        return addLeftAlignedMarqueeButton(
                x,
                y,
                width,
                height,
                staticPrefix,
                scrollingLabel,
                "",
                tooltip,
                action);
    }

    private LeftAlignedMarqueeButton addLeftAlignedMarqueeButton(int x, int y, int width, int height,
            String staticPrefix, String scrollingLabel, String staticSuffix, String tooltip,
            Runnable action) {
        // Width is raised to at least 14 px and height to at least ROW_HEIGHT.
        return addRenderableWidget(new LeftAlignedMarqueeButton(x, y, Math.max(14, width),
                Math.max(ROW_HEIGHT, height), staticPrefix, scrollingLabel, staticSuffix,
                Component.literal(tooltip), ignored -> action.run()));
    }

    private MusicPlayerButton addThemedButton(int x, int y, int width, int height, Component label,
                                              Runnable action, MusicPlayerButton.Tone tone) {
        int normalizedWidth = Math.max(14, width);
        // The label is shortened to the button width minus text padding, with at least 1 px
        // allowed.
        Component safeLabel = Component.literal(shorten(label.getString(), Math.max(1, normalizedWidth - BUTTON_TEXT_PADDING)));
        return addRenderableWidget(new MusicPlayerButton(x, y, normalizedWidth, Math.max(ROW_HEIGHT, height),
                safeLabel, ignored -> action.run(), Objects.requireNonNull(tone, "tone")));
    }

    private VanillaIconButton addIconButton(int x, int y, VanillaIconButton.Icon icon, String tooltip, Runnable action) {
        return addSizedIconButton(x, y, BUTTON_HEIGHT, icon, tooltip, action);
    }

    private VanillaIconButton addSizedIconButton(int x, int y, int size, VanillaIconButton.Icon icon,
                                                 String tooltip, Runnable action) {
        return addRenderableWidget(VanillaIconButton.iconOnly(x, y, Math.max(ROW_HEIGHT, size), icon,
                Component.literal(tooltip), ignored -> action.run()));
    }

    private VanillaIconButton addIconTextButton(int x, int y, int width, VanillaIconButton.Icon icon,
                                                Component label, String tooltip, Runnable action) {
        int normalizedWidth = Math.max(32, width);
        // A further 12 px is taken off for the icon; widths under 32 px are raised to 32.
        Component safeLabel = Component.literal(shorten(label.getString(), Math.max(1, normalizedWidth - BUTTON_TEXT_PADDING - 12)));
        return addRenderableWidget(new VanillaIconButton(x, y, normalizedWidth, BUTTON_HEIGHT, icon,
                safeLabel, Component.literal(tooltip), ignored -> action.run()));
    }

    /**
     * Adds "Add N to Playlist", optionally "Remove N", and "Clear" for a non-empty selection and
     * returns the y for the next row. For width 392 with remove: add = max(112, 392-78-94-4) =
     * 216, remove 94, and Clear takes 392-(216+2+94+2) = 78.
     */
    private int addBulkActionBar(int x, int y, int width, TrackSelectionModel selectionModel, boolean allowRemove,
                                 Runnable addAction, Runnable removeAction) {
        if (selectionModel.isEmpty()) return y;
        int selectedCount = selectionModel.size();
        int clearWidth = 78;
        int removeWidth = allowRemove ? 94 : 0;
        int addWidth = Math.max(112, width - clearWidth - removeWidth - (allowRemove ? GAP * 2 : GAP));
        addIconTextButton(x, y, addWidth, VanillaIconButton.Icon.LIST,
                Component.literal("Add " + selectedCount + " to Playlist"),
                "Choose a destination playlist for the selected tracks", addAction);
        int nextX = x + addWidth + GAP;
        if (allowRemove) {
            addIconTextButton(nextX, y, removeWidth, VanillaIconButton.Icon.REMOVE,
                    Component.literal("Remove " + selectedCount),
                    "Remove selected tracks after confirmation",
                    Objects.requireNonNull(removeAction, "removeAction"));
            nextX += removeWidth + GAP;
        }
        addIconTextButton(nextX, y, Math.max(56, width - (nextX - x)),
                VanillaIconButton.Icon.CLOSE, Component.literal("Clear"), "Clear selection", () -> {
                    selectionModel.clear();
                    rebuildWidgets();
                });
        return y + BUTTON_HEIGHT + GAP;
    }

    /**
     * Walks the results in list order, so the chosen tracks keep that order; search selection is
     * keyed by track id.
     */
    private List<MediaTrack> selectedSearchTracks(List<MediaResolution> results) {
        return results.stream()
                .map(MediaResolution::track)
                .filter(track -> searchSelection.isSelected(track.id()))
                .toList();
    }

    /**
     * Queue selection is keyed by entry id and mapped to the entries' tracks in queue order.
     */
    private List<MediaTrack> selectedQueueTracks(List<QueueEntry> entries) {
        return entries.stream()
                .filter(entry -> queueSelection.isSelected(entry.id()))
                .map(QueueEntry::track)
                .toList();
    }

    /**
     * Uses the unfiltered local list, so selected tracks hidden by the current filter are still
     * included.
     */
    private List<MediaTrack> selectedLocalTracks() {
        return viewModel.localTracks().stream()
                .filter(track -> localSelection.isSelected(track.id()))
                .toList();
    }

    private List<MediaTrack> selectedPlaylistDetailTracks(Playlist playlist) {
        return playlist.entries().stream()
                .filter(entry -> playlistDetailSelection.isSelected(entry.id()))
                .map(PlaylistEntry::track)
                .toList();
    }

    /**
     * Opens the multi-track popup after checking that tracks are selected and a playlist exists,
     * publishing a status message otherwise. It closes the sort and playlist action menus and
     * starts the popup's list at the top.
     */
    private void openPlaylistTargetPopup(List<MediaTrack> tracks, TrackSelectionModel sourceSelectionModel) {
        List<MediaTrack> normalizedTracks = List.copyOf(Objects.requireNonNull(tracks, "tracks"));
        if (normalizedTracks.isEmpty()) {
            viewModel.publishMessage("Select one or more tracks first");
            return;
        }
        if (state.playlists().isEmpty()) {
            viewModel.publishMessage("Create a playlist before adding tracks");
            return;
        }
        pendingPlaylistTracks = normalizedTracks;
        pendingPlaylistSelectionModel = Objects.requireNonNull(sourceSelectionModel, "sourceSelectionModel");
        playlistTargetPickerOpen = true;
        playlistTargetScrollOffset = 0;
        openSortMenu = SortMenuTarget.NONE;
        openPlaylistActionMenuPlaylistId = null;
        rebuildWidgets();
    }

    /**
     * Drops the pending tracks without adding them; the source selection is kept.
     */
    private void closePlaylistTargetPopup() {
        pendingPlaylistTracks = List.of();
        pendingPlaylistSelectionModel = null;
        playlistTargetPickerOpen = false;
        playlistTargetScrollOffset = 0;
        playlistTargetPopup = PlaylistTargetPopup.none();
        rebuildWidgets();
    }

    /**
     * The popup state is cleared before the view-model call, and the source selection is cleared
     * too, so the rebuild shows no popup and no checked rows.
     */
    private void addPendingTracksToPlaylist(Playlist playlist) {
        if (!playlistTargetPickerOpen || pendingPlaylistTracks.isEmpty()) return;
        List<MediaTrack> tracks = pendingPlaylistTracks;
        TrackSelectionModel sourceSelection = pendingPlaylistSelectionModel;
        pendingPlaylistTracks = List.of();
        pendingPlaylistSelectionModel = null;
        playlistTargetPickerOpen = false;
        playlistTargetScrollOffset = 0;
        playlistTargetPopup = PlaylistTargetPopup.none();
        if (sourceSelection != null) {
            sourceSelection.clear();
        }
        viewModel.addTracksToPlaylist(playlist.id(), tracks);
        rebuildWidgets();
    }

    /**
     * Works out the popup's size and place from the playlists and stores it with its scroll
     * window. With the 9 px font line and 8 rows the height is (9+14+2)+2+96+2+26+6 = 157; a 392
     * px body gives width min(max(220,196), max(220,376)) = 220, centred in the body and clamped
     * between bodyTop and bodyBottom.
     */
    private void addPlaylistTargetPopupOverlay() {
        if (!playlistTargetPickerOpen || pendingPlaylistTracks.isEmpty()) return;
        List<Playlist> playlists = state.playlists();
        if (playlists.isEmpty()) return;
        int visibleRows = Math.min(8, playlists.size());
        int popupWidth = Math.min(Math.max(220, bodyWidth() / 2), Math.max(220, bodyWidth() - 16));
        int headerHeight = font.lineHeight + BUTTON_HEIGHT + GAP;
        int footerHeight = 26;
        int listHeight = visibleRows * ROW_HEIGHT;
        int popupHeight = headerHeight + GAP + listHeight + GAP + footerHeight + 6;
        int popupX = bodyLeft() + Math.max(0, (bodyWidth() - popupWidth) / 2);
        int popupY = Math.max(bodyTop(), Math.min(bodyBottom() - popupHeight,
                bodyTop() + Math.max(8, (bodyBottom() - bodyTop() - popupHeight) / 2)));
        int listTop = popupY + headerHeight + GAP;
        // Keep modal cancellation, wheel input and the drawn add-popup on the same page window.
        ScrollWindow window = ScrollWindow.of(playlistTargetScrollOffset, visibleRows, playlists.size());
        playlistTargetScrollOffset = window.firstIndex();
        playlistTargetPopup = new PlaylistTargetPopup(popupX, popupY, popupWidth, popupHeight, listTop, window);
    }

    /**
     * Runs every foreground frame: advances the press or drag to the pointer, then ends the
     * gesture when the left button is no longer held.
     */
    private void synchronizePlaylistDragWithPointer(int mouseX, int mouseY) {
        updatePlaylistTrackPointerInteraction(mouseX, mouseY);
        if (playlistDragState.isPresent()) {
            updatePlaylistDragTarget(mouseX, mouseY);
        }
        if ((playlistTrackPointerPress.isPresent() || playlistDragState.isPresent())
                && !isLeftMouseButtonDown()) {
            // The release event can be missed; finish the gesture once the button is seen released.
            if (playlistDragState.isPresent()) {
                finishPlaylistDrag();
            } else {
                playPlaylistTrackFromPointerPress();
            }
        }
    }

    /**
     * Polls the button state from GLFW directly instead of relying on a release event.
     */
    private static boolean isLeftMouseButtonDown() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && GLFW.glfwGetMouseButton(
                minecraft.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
    }

    /**
     * Paints the popups above the screen's widgets: the target modal, the drop line, the drag
     * ghost and the reorder menu. It first syncs the gesture with the pointer and returns early
     * when nothing needs a foreground layer.
     */
    public void renderPlaylistTargetPopupForeground(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick) {
        Objects.requireNonNull(graphics, "graphics");
        synchronizePlaylistDragWithPointer(mouseX, mouseY);
        boolean targetPickerVisible = playlistTargetPickerOpen
                && !pendingPlaylistTracks.isEmpty()
                && playlistTargetPopup.width() > 0;
        boolean playlistReorderForegroundVisible = playlistTrackActionMenuPopup.isOpen()
                || playlistDragState.isPresent();
        if (!targetPickerVisible && !playlistReorderForegroundVisible) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.pose().pushPose();
        // Raise the popups above all widgets of this screen.
        graphics.pose().translate(0.0F, 0.0F, PLAYLIST_TARGET_MODAL_FOREGROUND_Z);
        try {
            // Flush before and after so earlier and later draws are not batched across the raised layer.
            graphics.flush();
            if (targetPickerVisible) {
                renderPlaylistTargetPopupModal(graphics, mouseX, mouseY);
            }
            renderPlaylistDragIndicatorForeground(graphics);
            renderPlaylistDragGhostForeground(graphics);
            renderPlaylistTrackActionMenuForeground(graphics, mouseX, mouseY);
            graphics.flush();
        } finally {
            graphics.pose().popPose();
            // Shader colour and blending are reset in finally so a failed draw cannot tint later
            // rendering.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
        }
    }

    /**
     * Dims the whole screen, draws the opaque panel with its title, the visible playlist rows, a
     * scrollbar when needed and the Cancel button.
     */
    private void renderPlaylistTargetPopupModal(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!playlistTargetPickerOpen || pendingPlaylistTracks.isEmpty()
                || playlistTargetPopup.width() <= 0) {
            return;
        }
        PlaylistTargetPopup popup = playlistTargetPopup;
        List<Playlist> playlists = state.playlists();
        if (playlists.isEmpty()) return;
        graphics.fill(0, 0, width, height, 0x90000000);
        VanillaPanelRenderer.drawOpaquePanel(graphics, popup.x(), popup.y(), popup.width(), popup.height());
        int headerBottom = popup.listTop() - GAP;
        graphics.fill(popup.x() + 1, popup.y() + 1, popup.x() + popup.width() - 1, headerBottom, 0xFF151515);
        graphics.hLine(popup.x() + 1, popup.x() + popup.width() - 2, headerBottom - 1, 0xFF5A5A5A);
        // For example one pending track gives "Add 1 track to Playlist", three give "Add 3 tracks
        // to Playlist".
        String title = "Add " + pendingPlaylistTracks.size() + " track"
                + (pendingPlaylistTracks.size() == 1 ? "" : "s") + " to Playlist";
        graphics.drawCenteredString(font, shorten(title, popup.width() - 8),
                popup.x() + popup.width() / 2, popup.y() + 6, PRIMARY_TEXT_COLOR);
        int rowX = popup.x() + GAP * 2;
        int rowWidth = popup.width() - GAP * 4;
        for (int index = popup.window().startInclusive(); index < popup.window().endExclusive(); index++) {
            Playlist playlist = playlists.get(index);
            int rowY = popup.listTop() + (index - popup.window().startInclusive()) * ROW_HEIGHT;
            boolean hovered = mouseX >= rowX && mouseX < rowX + rowWidth
                    && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT;
            renderPlaylistTargetPopupRow(graphics, rowX, rowY, rowWidth, playlist, hovered);
        }
        if (popup.window().requiresScrollbar()) {
            VanillaPanelRenderer.drawListScrollbar(graphics, popup.x() + popup.width() - 4 - 4, popup.listTop(),
                    popup.window().visibleRowCapacity() * ROW_HEIGHT, popup.window().firstIndex(),
                    popup.window().visibleRowCapacity(), playlists.size());
        }
        // Cancel is 86 px wide at the bottom right; handlePlaylistTargetPopupClick tests the same
        // rectangle.
        int cancelX = popup.x() + popup.width() - GAP * 2 - 86;
        int cancelY = popup.y() + popup.height() - BUTTON_HEIGHT - GAP * 2;
        boolean cancelHovered = mouseX >= cancelX && mouseX < cancelX + 86
                && mouseY >= cancelY && mouseY < cancelY + BUTTON_HEIGHT;
        renderPlaylistTargetPopupCancel(graphics, cancelX, cancelY, 86, cancelHovered);
    }

    /**
     * The entry count is drawn right-aligned; the name is shortened to leave room for it.
     */
    private void renderPlaylistTargetPopupRow(GuiGraphics graphics, int x, int y, int width,
                                              Playlist playlist, boolean hovered) {
        int top = hovered ? 0xFF4D564F : 0xFF383838;
        int bottom = hovered ? 0xFF2C3A2F : 0xFF202020;
        int border = hovered ? 0xFF9FC7A5 : 0xFF050505;
        int highlight = hovered ? 0xFFB7DABD : 0xFF6C6C6C;
        graphics.fillGradient(x, y, x + width, y + ROW_HEIGHT, top, bottom);
        graphics.hLine(x, x + width - 1, y, highlight);
        graphics.vLine(x, y, y + ROW_HEIGHT - 1, highlight);
        graphics.hLine(x, x + width - 1, y + ROW_HEIGHT - 1, border);
        graphics.vLine(x + width - 1, y, y + ROW_HEIGHT - 1, border);
        String suffix = "(" + playlist.entries().size() + ")";
        int suffixWidth = font.width(suffix);
        String label = shorten(playlist.name(), Math.max(1, width - suffixWidth - BUTTON_TEXT_PADDING));
        int textY = y + Math.max(1, (ROW_HEIGHT - font.lineHeight) / 2);
        graphics.drawString(font, label, x + GAP * 2 + 1, textY, PRIMARY_TEXT_COLOR);
        graphics.drawString(font, suffix, x + width - suffixWidth - GAP * 2 - 1, textY,
                PRIMARY_TEXT_COLOR);
    }

    private void renderPlaylistTargetPopupCancel(GuiGraphics graphics, int x, int y, int width, boolean hovered) {
        int top = hovered ? 0xFF713C3C : 0xFF5A3030;
        int bottom = hovered ? 0xFF452222 : 0xFF321919;
        int border = hovered ? 0xFFFFA0A0 : 0xFF0A0000;
        int highlight = hovered ? 0xFFFFC0C0 : 0xFF9C5858;
        graphics.fillGradient(x, y, x + width, y + BUTTON_HEIGHT, top, bottom);
        graphics.hLine(x, x + width - 1, y, highlight);
        graphics.vLine(x, y, y + BUTTON_HEIGHT - 1, highlight);
        graphics.hLine(x, x + width - 1, y + BUTTON_HEIGHT - 1, border);
        graphics.vLine(x + width - 1, y, y + BUTTON_HEIGHT - 1, border);
        graphics.drawCenteredString(font, "Cancel", x + width / 2,
                y + Math.max(1, (BUTTON_HEIGHT - font.lineHeight) / 2), PRIMARY_TEXT_COLOR);
    }

    /**
     * Outside the popup or on Cancel, the popup closes; a row adds the pending tracks to that
     * playlist. Clicks on the title or empty space are consumed. Example: listTop 100 and mouseY
     * 127 give offset 27, row 27/12 = 2, so the playlist at start+2.
     */
    private boolean handlePlaylistTargetPopupClick(double mouseX, double mouseY) {
        if (!playlistTargetPickerOpen) return false;
        if (!playlistTargetPopup.contains(mouseX, mouseY)) {
            closePlaylistTargetPopup();
            return true;
        }
        int cancelX = playlistTargetPopup.x() + playlistTargetPopup.width() - GAP * 2 - 86;
        int cancelY = playlistTargetPopup.y() + playlistTargetPopup.height() - BUTTON_HEIGHT - GAP * 2;
        if (mouseX >= cancelX && mouseX < cancelX + 86
                && mouseY >= cancelY && mouseY < cancelY + BUTTON_HEIGHT) {
            closePlaylistTargetPopup();
            return true;
        }
        int rowOffset = (int) mouseY - playlistTargetPopup.listTop();
        if (rowOffset >= 0 && rowOffset < playlistTargetPopup.window().visibleRowCapacity() * ROW_HEIGHT) {
            int relativeIndex = rowOffset / ROW_HEIGHT;
            int playlistIndex = playlistTargetPopup.window().startInclusive() + relativeIndex;
            List<Playlist> playlists = state.playlists();
            if (playlistIndex >= playlistTargetPopup.window().startInclusive()
                    && playlistIndex < playlistTargetPopup.window().endExclusive()
                    && playlistIndex < playlists.size()) {
                addPendingTracksToPlaylist(playlists.get(playlistIndex));
            }
        }
        return true;
    }

    private boolean handlePlaylistTargetPopupScroll(double amountY) {
        if (!playlistTargetPopup.window().requiresScrollbar()) return true;
        int wheelSteps = Math.max(1, (int) Math.round(Math.abs(amountY)));
        int direction = amountY > 0.0D ? -wheelSteps : wheelSteps;
        // Only the lower bound is applied here; addPlaylistTargetPopupOverlay stores the window's
        // first index on the rebuild.
        playlistTargetScrollOffset = Math.max(0, playlistTargetPopup.window().firstIndex() + direction);
        rebuildWidgets();
        return true;
    }

    /**
     * Looks for the row under the pointer and toggles its selection, with the click sound since no
     * button handled the click.
     */
    private boolean handleTrackRowCtrlClick(double mouseX, double mouseY) {
        for (int index = trackRowHitBoxes.size() - 1; index >= 0; index--) {
            TrackRowHitBox hitBox = trackRowHitBoxes.get(index);
            if (!hitBox.contains(mouseX, mouseY)) continue;
            hitBox.selectionModel().toggle(hitBox.selectionId());
            playSelectionClickSound();
            rebuildWidgets();
            return true;
        }
        return false;
    }

    private void playSelectionClickSound() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }

    /**
     * Opens a confirmation dialog for the selected queue entries. It tells the dialog whether the
     * currently playing or paused queue entry is among them; the removal runs only through the
     * dialog's callback.
     */
    private void openBulkQueueRemoveDialog() {
        List<UUID> selectedIds = queueSelection.selectedIds();
        if (selectedIds.isEmpty() || minecraft == null) return;
        boolean activeEntrySelected = (viewModel.isQueuePlaybackPlaying()
                || viewModel.isQueuePlaybackPaused())
                && state.queue().currentEntry()
                .map(QueueEntry::id)
                .filter(selectedIds::contains)
                .isPresent();
        retainViewModelForChildScreen = true;
        minecraft.setScreen(new BulkTrackRemoveConfirmDialogScreen(
                this,
                "Queue",
                selectedIds.size(),
                activeEntrySelected,
                () -> viewModel.removeQueueEntries(selectedIds)));
    }

    /**
     * Same for playlist entries; the active entry is the one the view-model's scoped playlist
     * playback has selected.
     */
    private void openBulkPlaylistRemoveDialog(Playlist playlist) {
        List<UUID> selectedIds = playlistDetailSelection.selectedIds();
        if (selectedIds.isEmpty() || minecraft == null) return;
        boolean activeEntrySelected = (viewModel.isPlaylistPlaybackPlaying()
                || viewModel.isPlaylistPlaybackPaused())
                && viewModel.scopedPlaylistEntrySelectionId()
                .filter(selectedIds::contains)
                .isPresent();
        retainViewModelForChildScreen = true;
        minecraft.setScreen(new BulkTrackRemoveConfirmDialogScreen(
                this,
                "this playlist",
                selectedIds.size(),
                activeEntrySelected,
                () -> viewModel.removePlaylistEntries(playlist.id(), selectedIds)));
    }

    /**
     * Draws the main frame, the darker strip behind the tabs and the divider line above the
     * footer.
     */
    private void renderPanels(GuiGraphics graphics) {
        VanillaPanelRenderer.drawPanel(graphics, contentLeft(), FRAME_TOP, contentWidth(), frameHeight());
        graphics.fill(contentLeft() + 1, tabTop() - GAP, contentRight() - 1,
                tabTop() + TAB_HEIGHT + GAP, 0x70000000);
        graphics.hLine(contentLeft() + 1, contentRight() - 2, bodyBottom(), 0xFF707070);
    }

    private void renderHeader(GuiGraphics graphics) {
        int titleX = contentLeft() + BODY_PADDING;
        int textY = 9;
        graphics.drawString(font, "Music Player", titleX, textY, TITLE_COLOR);
        String nowPlayingLabel = "Now Playing: ";
        // "Now Playing:" starts 142 px right of the title; the marquee fills the rest, at least 40
        // px, up to the header buttons.
        int labelX = titleX + 142;
        graphics.drawString(font, nowPlayingLabel, labelX, textY, PRIMARY_TEXT_COLOR);
        String activeTitle = state.activeTrack().map(MusicPlayerScreen::trackLabel).orElse("No track selected");
        int marqueeX = labelX + font.width(nowPlayingLabel);
        int marqueeWidth = Math.max(40, contentRight() - marqueeX - HEADER_ACTION_RESERVE);
        MarqueeTextRenderer.draw(graphics, font, activeTitle, marqueeX, textY, marqueeWidth, PRIMARY_TEXT_COLOR,
                System.currentTimeMillis());
    }

    private void renderTabLabels(GuiGraphics graphics) {
        int left = bodyLeft();
        int y = bodyTop() + 6;
        switch (activeTab) {
            case PLAYER -> graphics.drawString(font, "Stream from URL", left, y, SECTION_COLOR);
            case SEARCH -> graphics.drawString(font, "Search YouTube", left, y, SECTION_COLOR);
            case QUEUE -> graphics.drawString(font, "Playback Queue", left, y, SECTION_COLOR);
            case LOCAL -> graphics.drawString(font, "Local Music", left, y, SECTION_COLOR);
            case LIBRARY -> graphics.drawString(font, "Playlists", left, y, SECTION_COLOR);
            case PLAYLIST_IMPORT -> graphics.drawString(font, "Import Playlist Files", left, y, SECTION_COLOR);
            case PLAYLIST_DETAIL -> {
                String title = openedPlaylist().map(Playlist::name).orElse("Playlist");
                graphics.drawString(font, shorten("Playlist: " + title, bodyWidth()), left, y, SECTION_COLOR);
            }
            case PLAYLIST_PICKER -> graphics.drawString(font, "Choose Playlist", left, y, SECTION_COLOR);
        }
    }

    /**
     * Draws the hints for empty lists and the folder paths, using the y positions the builders
     * recorded or fixed offsets when none were recorded.
     */
    private void renderTabText(GuiGraphics graphics) {
        int left = bodyLeft();
        int available = bodyWidth();
        switch (activeTab) {
            case SEARCH -> {
                if (state.searchResults().isEmpty()) {
                    graphics.drawString(font, "Search results appear here. yt-dlp runs in the background.", left, bodyTop() + 56, MUTED_TEXT_COLOR);
                }
            }
            case QUEUE -> {
                if (state.queue().entries().isEmpty()) {
                    graphics.drawString(font, "Queue is empty. Add music from Player, Search, Local, or a playlist.", left, bodyTop() + 56, MUTED_TEXT_COLOR);
                }
            }
            case LOCAL -> {
                String folder = "Folder: " + MusicPlayerClientServices.localMusicFolderService().musicFolder();
                int folderY = localFolderLabelY >= 0 ? localFolderLabelY : bodyTop() + 34;
                graphics.drawString(font, shorten(folder, available), left, folderY, MUTED_TEXT_COLOR);
                if (viewModel.localTracks().isEmpty()) {
                    int hintY = localEmptyHintY >= 0 ? localEmptyHintY : folderY + font.lineHeight + BUTTON_HEIGHT + 10;
                    graphics.drawString(font, "Open the folder, copy audio files in, then refresh this list.", left, hintY, MUTED_TEXT_COLOR);
                }
            }
            case LIBRARY -> {
                if (state.playlists().isEmpty()) {
                    graphics.drawString(font, "Create a playlist, then open it to view or manage its tracks.", left, bodyTop() + 84, MUTED_TEXT_COLOR);
                }
            }
            case PLAYLIST_IMPORT -> {
                String folder = "Import folder: " + viewModel.playlistImportDirectory();
                int folderY = playlistImportFolderLabelY >= 0 ? playlistImportFolderLabelY : bodyTop() + 36;
                graphics.drawString(font, shorten(folder, available), left, folderY, MUTED_TEXT_COLOR);
                if (playlistImportCandidates.isEmpty()) {
                    int hintY = playlistImportEmptyHintY >= 0 ? playlistImportEmptyHintY : folderY + font.lineHeight + 10;
                    graphics.drawString(font, "Copy M3U, M3U8, or PLS files here. This list refreshes automatically.", left, hintY, MUTED_TEXT_COLOR);
                }
            }
            case PLAYLIST_DETAIL -> {
                Optional<Playlist> playlist = openedPlaylist();
                if (playlist.isEmpty()) {
                    graphics.drawString(font, "This playlist no longer exists. Return to Library and refresh.", left, bodyTop() + 84, MUTED_TEXT_COLOR);
                } else if (playlist.get().entries().isEmpty()) {
                    graphics.drawString(font, "This playlist is empty. Add tracks from Search, Queue, or Local.", left, bodyTop() + 84, MUTED_TEXT_COLOR);
                }
            }
            case PLAYLIST_PICKER -> {
                if (state.playlists().isEmpty()) {
                    graphics.drawString(font, "Create a playlist before adding tracks.", left, bodyTop() + 56, MUTED_TEXT_COLOR);
                }
            }
        }
    }

    private void renderScrollbars(GuiGraphics graphics) {
        renderScrollbar(graphics, primaryViewport);
        renderScrollbar(graphics, secondaryViewport);
    }

    /**
     * Nothing is drawn for the NONE target or for a list that fits its window.
     */
    private void renderScrollbar(GuiGraphics graphics, ScrollViewport viewport) {
        if (viewport.target() == ScrollTarget.NONE || !viewport.window().requiresScrollbar()) return;
        VanillaPanelRenderer.drawListScrollbar(graphics, viewport.scrollbarX(), viewport.y(),
                Math.max(10, viewport.height()), viewport.window().firstIndex(),
                viewport.window().visibleRowCapacity(), viewport.window().itemCount());
    }

    /**
     * Paints the footer band and centres the status message, prefixed "Working: " while busy and
     * kept at least BODY_PADDING from the left edge.
     */
    private void renderFooter(GuiGraphics graphics) {
        int footerTop = bodyBottom();
        graphics.fill(contentLeft() + 1, footerTop + 1, contentRight() - 1, frameBottom() - 1, 0xB0000000);
        String prefix = state.operationInProgress() ? "Working: " : "";
        String message = shorten(prefix + state.statusMessage(), contentWidth() - 8);
        int color = statusColor(state.statusMessage(), state.operationInProgress());
        int messageX = contentLeft() + Math.max(BODY_PADDING, (contentWidth() - font.width(message)) / 2);
        int messageY = footerTop + Math.max(1, (FOOTER_HEIGHT - font.lineHeight) / 2);
        graphics.drawString(font, message, messageX, messageY, color);
    }

    private void playSourceInput() {
        // Reads the live box when it exists, so text typed since the last build is used.
        sourceInputValue = sourceInput == null ? sourceInputValue : sourceInput.getValue();
        viewModel.playInput(sourceInputValue);
    }

    private void queueSourceInput() {
        sourceInputValue = sourceInput == null ? sourceInputValue : sourceInput.getValue();
        viewModel.enqueueInput(sourceInputValue);
    }

    private void searchYouTube() {
        searchInputValue = searchInput == null ? searchInputValue : searchInput.getValue();
        // A new search starts at the top of the results.
        searchScrollOffset = 0;
        viewModel.searchYouTube(searchInputValue);
    }

    private void configureLiveFilter(EditBox input, LiveFilterTarget target) {
        // Filter the list on every edit by rebuilding the widgets.
        input.setResponder(value -> onLiveFilterChanged(target, value));
    }

    /**
     * Stores a changed filter, resets that list to the top and rebuilds; an unchanged value
     * returns without a rebuild. The rebuild replaces the EditBox, so focus is put back
     * afterwards.
     */
    private void onLiveFilterChanged(LiveFilterTarget target, String value) {
        Objects.requireNonNull(value, "value");
        boolean changed = switch (target) {
            case LOCAL -> !value.equals(localFilterValue);
            case PLAYLISTS -> !value.equals(playlistFilterValue);
            case PLAYLIST_DETAIL -> !value.equals(playlistDetailFilterValue);
        };
        if (!changed) return;
        switch (target) {
            case LOCAL -> {
                localFilterValue = value;
                localScrollOffset = 0;
            }
            case PLAYLISTS -> {
                playlistFilterValue = value;
                playlistScrollOffset = 0;
            }
            case PLAYLIST_DETAIL -> {
                playlistDetailFilterValue = value;
                playlistDetailScrollOffset = 0;
            }
        }
        rebuildWidgets();
        restoreLiveFilterFocus(target);
    }

    private void restoreLiveFilterFocus(LiveFilterTarget target) {
        EditBox input = switch (target) {
            case LOCAL -> localFilterInput;
            case PLAYLISTS -> playlistFilterInput;
            case PLAYLIST_DETAIL -> playlistDetailFilterInput;
        };
        if (input == null) return;
        setInitialFocus(input);
        input.setFocused(true);
        // The caret is put at the end so typing continues where it stopped.
        input.setCursorPosition(input.getValue().length());
    }

    /**
     * Opens, or closes if it is already open for this entry, the reorder menu; the other menus
     * close. In a filtered or sorted view it stays closed and a status message explains what
     * reordering needs.
     */
    private void togglePlaylistTrackActionMenu(Playlist playlist, PlaylistEntry entry) {
        Objects.requireNonNull(playlist, "playlist");
        Objects.requireNonNull(entry, "entry");
        openSortMenu = SortMenuTarget.NONE;
        openPlaylistActionMenuPlaylistId = null;
        openPlaylistTrackActionMenuEntryId = entry.id().equals(openPlaylistTrackActionMenuEntryId)
                ? null
                : entry.id();
        if (!canReorderPlaylistDetail(playlist)) {
            openPlaylistTrackActionMenuEntryId = null;
            viewModel.publishMessage("Use Playlist order and clear the filter before reordering tracks");
        }
        rebuildWidgets();
    }

    /**
     * Places the reorder menu under the anchor, right-aligned to it and kept inside the body. For
     * example anchor right 300 and width 124 give x 176; near the bottom, y is raised so the 30 px
     * menu stays above bodyBottom.
     */
    private void addPlaylistTrackActionMenuOverlay(Playlist playlist) {
        if (!playlistTrackActionMenuAnchor.isPresent()
                || !playlistTrackActionMenuAnchor.playlistId().equals(playlist.id())
                || !canReorderPlaylistDetail(playlist)) {
            return;
        }
        int width = Math.min(PLAYLIST_TRACK_ACTION_MENU_WIDTH, bodyWidth());
        int height = PlaylistTrackActionMenuPopup.optionHeight();
        int x = Math.min(
                Math.max(bodyLeft(), playlistTrackActionMenuAnchor.right() - width),
                bodyLeft() + bodyWidth() - width);
        int y = Math.min(playlistTrackActionMenuAnchor.bottom(), Math.max(bodyTop(), bodyBottom() - height));
        playlistTrackActionMenuPopup = new PlaylistTrackActionMenuPopup(
                playlist.id(), playlistTrackActionMenuAnchor.entryId(), x, y, width);
        // Only the hit area is set up here; the menu is painted in the foreground pass.
    }

    /**
     * A click outside closes the menu; option 0 moves the entry up one place, option 1 down one.
     */
    private boolean handlePlaylistTrackActionMenuClick(double mouseX, double mouseY) {
        if (!playlistTrackActionMenuPopup.isOpen()) return false;
        if (!playlistTrackActionMenuPopup.contains(mouseX, mouseY)) {
            openPlaylistTrackActionMenuEntryId = null;
            rebuildWidgets();
            return true;
        }
        int optionIndex = playlistTrackActionMenuPopup.optionIndexAt(mouseY);
        if (optionIndex >= 0) {
            movePlaylistTrackFromMenu(playlistTrackActionMenuPopup.playlistId(),
                    playlistTrackActionMenuPopup.entryId(), optionIndex == 0 ? -1 : 1);
        }
        return true;
    }

    /**
     * Paints the menu only while the target picker is closed and the entry can still be found in a
     * reorderable playlist; Move Up is dimmed on the first entry and Move Down on the last.
     */
    private void renderPlaylistTrackActionMenuForeground(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!playlistTrackActionMenuPopup.isOpen() || playlistTargetPickerOpen) return;
        PlaylistTrackActionMenuPopup popup = playlistTrackActionMenuPopup;
        Optional<Playlist> playlist = state.playlists().stream()
                .filter(candidate -> candidate.id().equals(popup.playlistId()))
                .findFirst();
        if (playlist.isEmpty() || !canReorderPlaylistDetail(playlist.get())) return;
        int sourceIndex = indexOfPlaylistEntry(playlist.get().entries(), popup.entryId());
        if (sourceIndex < 0) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, PLAYLIST_TRACK_ACTION_MENU_FOREGROUND_Z);
        try {
            // Flush around the menu so its quads and text are not reordered with other draws.
            graphics.flush();
            renderMenuBackdrop(graphics, popup.x() - 2, popup.y() - 2,
                    popup.width() + 4, PlaylistTrackActionMenuPopup.optionHeight() + 4);
            renderPlaylistTrackActionMenuOption(graphics, popup.x(), popup.y(), popup.width(),
                    "Move Up", sourceIndex > 0, mouseX, mouseY);
            renderPlaylistTrackActionMenuOption(graphics, popup.x(),
                    popup.y() + BUTTON_HEIGHT + GAP, popup.width(), "Move Down",
                    sourceIndex < playlist.get().entries().size() - 1, mouseX, mouseY);
            graphics.flush();
        } finally {
            graphics.pose().popPose();
            RenderSystem.disableBlend();
        }
    }

    private void renderPlaylistTrackActionMenuOption(GuiGraphics graphics, int x, int y, int width,
                                                     String label, boolean active, int mouseX, int mouseY) {
        boolean hovered = active && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + BUTTON_HEIGHT;
        int top = !active ? 0xFF202020 : hovered ? 0xFF4D564F : 0xFF383838;
        int bottom = !active ? 0xFF151515 : hovered ? 0xFF2C3A2F : 0xFF202020;
        int border = !active ? 0xFF222222 : hovered ? 0xFF9FC7A5 : 0xFF050505;
        int text = !active ? 0xFF777777 : PRIMARY_TEXT_COLOR;
        graphics.fillGradient(x, y, x + width, y + BUTTON_HEIGHT, top, bottom);
        graphics.hLine(x, x + width - 1, y, hovered ? 0xFFB7DABD : 0xFF6C6C6C);
        graphics.vLine(x, y, y + BUTTON_HEIGHT - 1, hovered ? 0xFFB7DABD : 0xFF6C6C6C);
        graphics.hLine(x, x + width - 1, y + BUTTON_HEIGHT - 1, border);
        graphics.vLine(x + width - 1, y, y + BUTTON_HEIGHT - 1, border);
        graphics.drawCenteredString(font, label, x + width / 2,
                y + Math.max(1, (BUTTON_HEIGHT - font.lineHeight) / 2), text);
    }

    /**
     * Moves the entry by delta (-1 or +1). If the playlist is gone or can no longer be reordered
     * the menu closes; a move past either end does nothing and leaves the menu open.
     */
    private void movePlaylistTrackFromMenu(UUID playlistId, UUID entryId, int delta) {
        Optional<Playlist> playlist = state.playlists().stream()
                .filter(candidate -> candidate.id().equals(playlistId))
                .findFirst();
        if (playlist.isEmpty() || !canReorderPlaylistDetail(playlist.get())) {
            openPlaylistTrackActionMenuEntryId = null;
            rebuildWidgets();
            return;
        }
        int sourceIndex = indexOfPlaylistEntry(playlist.get().entries(), entryId);
        int targetIndex = sourceIndex + delta;
        if (sourceIndex < 0 || targetIndex < 0 || targetIndex >= playlist.get().entries().size()) {
            return;
        }
        openPlaylistTrackActionMenuEntryId = null;
        viewModel.movePlaylistEntry(playlistId, entryId, targetIndex);
        rebuildWidgets();
    }

    /**
     * Records a press on a playlist title; playing or dragging is decided later by movement and
     * release.
     */
    private boolean handlePlaylistTrackPointerPress(double mouseX, double mouseY) {
        for (int index = playlistTrackPointerPressHitBoxes.size() - 1; index >= 0; index--) {
            PlaylistTrackPointerPressHitBox hitBox = playlistTrackPointerPressHitBoxes.get(index);
            if (!hitBox.contains(mouseX, mouseY)) continue;
            playlistTrackPointerPress = PlaylistTrackPointerPress.begin(hitBox.playlistId(),
                    hitBox.entryId(), mouseX, mouseY);
            // Keep receiving drag and release events for this press.
            setDragging(true);
            openPlaylistTrackActionMenuEntryId = null;
            return true;
        }
        return false;
    }

    /**
     * Returns false with no pending press, true while one is pending. Once the threshold is
     * passed, the press becomes a drag starting at the current pointer, with a click sound and an
     * immediate drop-target update.
     */
    private boolean updatePlaylistTrackPointerInteraction(double mouseX, double mouseY) {
        if (!playlistTrackPointerPress.isPresent()) return false;
        PlaylistTrackPointerPress press = playlistTrackPointerPress;
        if (!press.exceedsDragThreshold(mouseX, mouseY)) return true;
        playlistTrackPointerPress = PlaylistTrackPointerPress.none();
        playlistDragState = PlaylistDragState.begin(press.playlistId(), press.entryId(), mouseX, mouseY);
        playSelectionClickSound();
        updatePlaylistDragTarget(mouseX, mouseY);
        return true;
    }

    /**
     * The press is cleared before anything else, so a failure cannot leave it pending, and
     * setDragging(false) runs in finally on every path. It plays only if the playlist and entry
     * still exist.
     */
    private void playPlaylistTrackFromPointerPress() {
        PlaylistTrackPointerPress press = playlistTrackPointerPress;
        playlistTrackPointerPress = PlaylistTrackPointerPress.none();
        try {
            if (!press.isPresent()) return;
            Optional<Playlist> playlist = state.playlists().stream()
                    .filter(candidate -> candidate.id().equals(press.playlistId()))
                    .findFirst();
            if (playlist.isEmpty()) return;
            Optional<PlaylistEntry> entry = playlist.orElseThrow().entries().stream()
                    .filter(candidate -> candidate.id().equals(press.entryId()))
                    .findFirst();
            if (entry.isEmpty()) return;
            playSelectionClickSound();
            // Still ignored while another operation is in progress.
            invokeTransportWhenReady(() -> playPlaylistEntry(entry.orElseThrow()));
        } finally {
            setDragging(false);
        }
    }

    /**
     * setDragging(false) runs even if the commit throws.
     */
    private void finishPlaylistDrag() {
        try {
            commitPlaylistDrag();
        } finally {
            setDragging(false);
        }
    }

    /**
     * Plays the entry with the visible entries as context and rebuilds so the markers move.
     */
    private void playPlaylistEntry(PlaylistEntry entry) {
        Objects.requireNonNull(entry, "entry");
        selectPlaylistEntryForPlayback(
                entry,
                () -> viewModel.playPlaylistEntry(entry, currentVisiblePlaylistEntries()));
    }

    /**
     * A press on an active grip starts a drag at once, with no threshold; inactive grips are
     * skipped so the click passes on.
     */
    private boolean handlePlaylistDragHandleClick(double mouseX, double mouseY) {
        for (int index = playlistDragHandleHitBoxes.size() - 1; index >= 0; index--) {
            PlaylistDragHandleHitBox hitBox = playlistDragHandleHitBoxes.get(index);
            if (!hitBox.active() || !hitBox.contains(mouseX, mouseY)) continue;
            playlistTrackPointerPress = PlaylistTrackPointerPress.none();
            playlistDragState = PlaylistDragState.begin(hitBox.playlistId(), hitBox.entryId(), mouseX, mouseY);
            // Same as the title press: keep receiving drag and release events.
            setDragging(true);
            openPlaylistTrackActionMenuEntryId = null;
            playSelectionClickSound();
            return true;
        }
        return false;
    }

    /**
     * Only the pointer's y is tested, so moving sideways off the list still targets the row at
     * that height. The first matching row wins; when no row matches, the previous target is kept.
     */
    private void updatePlaylistDragTarget(double mouseX, double mouseY) {
        if (!playlistDragState.isPresent()) return;
        playlistDragState = playlistDragState.withPointer(mouseX, mouseY);
        for (PlaylistDropTarget target : playlistDropTargets) {
            if (!target.contains(mouseY)) continue;
            playlistDragState = playlistDragState.withDropTarget(
                    target.entryId(),
                    mouseY >= target.centerY(),
                    mouseX,
                    mouseY);
            return;
        }
    }

    /**
     * Ends the drag and moves the entry if it was dropped on another row of a playlist that can
     * still be reordered; every path rebuilds.
     */
    private void commitPlaylistDrag() {
        PlaylistDragState drag = playlistDragState;
        playlistDragState = PlaylistDragState.none();
        if (!drag.isPresent() || drag.dropTargetEntryId().isEmpty()) {
            rebuildWidgets();
            return;
        }
        Optional<Playlist> playlist = state.playlists().stream()
                .filter(candidate -> candidate.id().equals(drag.playlistId()))
                .findFirst();
        if (playlist.isEmpty() || !canReorderPlaylistDetail(playlist.get())) {
            rebuildWidgets();
            return;
        }
        UUID dropTargetEntryId = drag.dropTargetEntryId().orElseThrow();
        if (drag.entryId().equals(dropTargetEntryId)) {
            rebuildWidgets();
            return;
        }
        int sourceIndex = indexOfPlaylistEntry(playlist.get().entries(), drag.entryId());
        int targetIndex = indexOfPlaylistEntry(playlist.get().entries(), dropTargetEntryId);
        if (sourceIndex < 0 || targetIndex < 0) {
            rebuildWidgets();
            return;
        }
        // Dropping on the lower half of a row inserts after it, on the upper half before it;
        // the index accounts for the dragged entry being removed first.
        int finalIndex;
        // Traced with the index taken as the position after removal, as the comment above states:
        // with A B C D, A (0) dropped on the lower half of C (2) gives 2, so B C A D; D (3) on the
        // upper half of B (1) gives 1, so A D B C.
        if (drag.afterDropTarget()) {
            finalIndex = sourceIndex < targetIndex ? targetIndex : targetIndex + 1;
        } else {
            finalIndex = sourceIndex < targetIndex ? targetIndex - 1 : targetIndex;
        }
        // The result is kept inside 0..size-1.
        finalIndex = Math.max(0, Math.min(finalIndex, playlist.get().entries().size() - 1));
        if (finalIndex != sourceIndex) {
            viewModel.movePlaylistEntry(playlist.get().id(), drag.entryId(), finalIndex);
        }
        rebuildWidgets();
    }

    /**
     * Linear search by id; -1 when the entry is absent.
     */
    private static int indexOfPlaylistEntry(List<PlaylistEntry> entries, UUID entryId) {
        Objects.requireNonNull(entries, "entries");
        Objects.requireNonNull(entryId, "entryId");
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).id().equals(entryId)) return index;
        }
        return -1;
    }

    /**
     * Reordering is allowed only for the opened playlist with no filter text and in playlist
     * order, where visible positions equal stored positions.
     */
    private boolean canReorderPlaylistDetail(Playlist playlist) {
        return playlist != null
                && openedPlaylistId != null
                && openedPlaylistId.equals(playlist.id())
                && playlistDetailFilterValue.isBlank()
                && playlistDetailSortOrder == SortOrder.PLAYLIST_ORDER;
    }

    /**
     * Draws a "Moving:" row 8 px right of and below the pointer, kept inside the body. Its border
     * alternates between two colours every 90 ms, because nanoTime/90_000_000 changes its low bit
     * that often.
     */
    private void renderPlaylistDragGhostForeground(GuiGraphics graphics) {
        PlaylistDragState drag = playlistDragState;
        if (!drag.isPresent()) return;
        Optional<Playlist> playlist = state.playlists().stream()
                .filter(candidate -> candidate.id().equals(drag.playlistId()))
                .findFirst();
        if (playlist.isEmpty()) return;
        Optional<PlaylistEntry> entry = playlist.get().entries().stream()
                .filter(candidate -> candidate.id().equals(drag.entryId()))
                .findFirst();
        if (entry.isEmpty()) return;
        int ghostWidth = Math.min(Math.max(160, bodyWidth() / 2), Math.max(160, bodyWidth() - 8));
        int ghostX = Math.min(Math.max(bodyLeft(), drag.pointerX() + 8), contentRight() - GAP * 2 - ghostWidth);
        int ghostY = Math.min(Math.max(bodyTop(), drag.pointerY() + 8), bodyBottom() - TRACK_THUMBNAIL_ROW_HEIGHT);
        int pulse = (int) ((System.nanoTime() / 90_000_000L) & 1L);
        int highlight = pulse == 0 ? 0xFFBEE6FF : 0xFF8CEB8C;
        graphics.fillGradient(ghostX, ghostY, ghostX + ghostWidth, ghostY + TRACK_THUMBNAIL_ROW_HEIGHT, 0xED45546B, 0xED2B3546);
        graphics.hLine(ghostX, ghostX + ghostWidth - 1, ghostY, highlight);
        graphics.vLine(ghostX, ghostY, ghostY + TRACK_THUMBNAIL_ROW_HEIGHT - 1, highlight);
        graphics.hLine(ghostX, ghostX + ghostWidth - 1, ghostY + TRACK_THUMBNAIL_ROW_HEIGHT - 1, 0xFF050505);
        graphics.vLine(ghostX + ghostWidth - 1, ghostY, ghostY + TRACK_THUMBNAIL_ROW_HEIGHT - 1, 0xFF050505);
        String label = shorten("Moving: " + playlistTrackRowTitle(entry.get()), ghostWidth - 8);
        graphics.drawString(font, label, ghostX + GAP * 2, ghostY
                + Math.max(1, (TRACK_THUMBNAIL_ROW_HEIGHT - font.lineHeight) / 2), PRIMARY_TEXT_COLOR);
    }

    /**
     * A 2 px line along the top edge of the target row, or along its bottom edge when dropping
     * after it.
     */
    private void renderPlaylistDragIndicatorForeground(GuiGraphics graphics) {
        PlaylistDragState drag = playlistDragState;
        if (!drag.isPresent() || drag.dropTargetEntryId().isEmpty()) return;
        playlistDropTargets.stream()
                .filter(target -> target.entryId().equals(drag.dropTargetEntryId().orElseThrow()))
                .findFirst()
                .ifPresent(target -> {
                    int y = drag.afterDropTarget()
                            ? target.y() + target.height() - 1
                            : target.y();
                    graphics.fill(target.x(), y, target.x() + target.width(), y + 2, 0xFF8CEB8C);
                });
    }

    /**
     * Toggles this playlist's action menu and closes the sort menu.
     */
    private void togglePlaylistActionMenu(UUID playlistId) {
        Objects.requireNonNull(playlistId, "playlistId");
        openSortMenu = SortMenuTarget.NONE;
        openPlaylistActionMenuPlaylistId = playlistId.equals(openPlaylistActionMenuPlaylistId) ? null : playlistId;
        rebuildWidgets();
    }

    /**
     * A click outside closes the menu; a click on an option runs it; a click in a gap is consumed.
     */
    private boolean handlePlaylistActionMenuClick(double mouseX, double mouseY) {
        if (!playlistActionMenuPopup.isOpen()) return false;
        if (!playlistActionMenuPopup.contains(mouseX, mouseY)) {
            openPlaylistActionMenuPlaylistId = null;
            rebuildWidgets();
            return true;
        }
        int optionIndex = playlistActionMenuPopup.optionIndexAt(mouseY);
        if (optionIndex >= 0) {
            selectPlaylistAction(playlistActionMenuPopup.playlistId(), optionIndex);
        }
        return true;
    }

    /**
     * The option indexes follow the order of the menu rows: 0 Rename, 1 Export M3U, 2 Export PLS,
     * 3 Delete. The menu id is cleared first, so the menu is gone after the action's rebuild.
     */
    private void selectPlaylistAction(UUID playlistId, int optionIndex) {
        Objects.requireNonNull(playlistId, "playlistId");
        Optional<Playlist> target = state.playlists().stream()
                .filter(playlist -> playlist.id().equals(playlistId))
                .findFirst();
        openPlaylistActionMenuPlaylistId = null;
        if (target.isEmpty()) {
            rebuildWidgets();
            return;
        }
        switch (optionIndex) {
            case 0 -> openRenamePlaylistDialog(target.get());
            case 1 -> viewModel.exportPlaylist(target.get().id(), PlaylistExchangeFormat.M3U);
            case 2 -> viewModel.exportPlaylist(target.get().id(), PlaylistExchangeFormat.PLS);
            case 3 -> openDeletePlaylistDialog(target.get());
            default -> rebuildWidgets();
        }
    }

    /**
     * Builds both the hit area and the visible buttons; clicks inside are taken by
     * handlePlaylistActionMenuClick first, which maps them to the same actions.
     */
    private void addPlaylistActionMenuOverlay() {
        if (!playlistActionMenuAnchor.isPresent()) return;
        int menuHeight = PlaylistActionMenuPopup.optionHeight();
        int menuWidth = Math.min(PLAYLIST_ACTION_MENU_WIDTH, bodyWidth());
        int menuX = Math.min(Math.max(bodyLeft(), playlistActionMenuAnchor.right() - menuWidth),
                bodyLeft() + bodyWidth() - menuWidth);
        int menuY = Math.min(playlistActionMenuAnchor.bottom(), Math.max(bodyTop(), bodyBottom() - menuHeight));
        playlistActionMenuPopup = new PlaylistActionMenuPopup(playlistActionMenuAnchor.playlistId(),
                menuX, menuY, menuWidth);
        int backdropX = menuX - 2;
        int backdropY = menuY - 2;
        addRenderableOnly((graphics, mouseX, mouseY, partialTick) -> renderMenuBackdrop(
                graphics, backdropX, backdropY, menuWidth + 4, menuHeight + 4));
        UUID playlistId = playlistActionMenuAnchor.playlistId();
        addIconTextButton(menuX, menuY, menuWidth, VanillaIconButton.Icon.EDIT,
                Component.literal("Rename"), "Rename playlist", () -> selectPlaylistAction(playlistId, 0));
        addIconTextButton(menuX, menuY + BUTTON_HEIGHT + GAP, menuWidth,
                VanillaIconButton.Icon.LIST, Component.literal("Export M3U"),
                "Export M3U into the playlist export folder", () -> selectPlaylistAction(playlistId, 1));
        addIconTextButton(menuX, menuY + (BUTTON_HEIGHT + GAP) * 2, menuWidth,
                VanillaIconButton.Icon.LIST, Component.literal("Export PLS"),
                "Export PLS into the playlist export folder", () -> selectPlaylistAction(playlistId, 2));
        addIconTextButton(menuX, menuY + (BUTTON_HEIGHT + GAP) * 3, menuWidth,
                VanillaIconButton.Icon.REMOVE, Component.literal("Delete"), "Delete playlist",
                () -> selectPlaylistAction(playlistId, 3));
    }

    /**
     * Rename and delete run in child dialogs, so the view-model is kept alive while they are open.
     */
    private void openRenamePlaylistDialog(Playlist playlist) {
        if (minecraft == null) return;
        retainViewModelForChildScreen = true;
        minecraft.setScreen(new PlaylistRenameDialogScreen(this, playlist.name(),
                name -> viewModel.renamePlaylist(playlist.id(), name)));
    }

    private void openDeletePlaylistDialog(Playlist playlist) {
        if (minecraft == null) return;
        retainViewModelForChildScreen = true;
        minecraft.setScreen(new PlaylistDeleteConfirmDialogScreen(this, playlist.name(),
                () -> viewModel.deletePlaylist(playlist.id())));
    }

    private void toggleSortMenu(SortMenuTarget target) {
        // Clicking the Sort button of an open menu closes it.
        openSortMenu = openSortMenu == target ? SortMenuTarget.NONE : target;
        rebuildWidgets();
    }

    /**
     * The menu is at least as wide as its button, right-aligned to it and kept within
     * bodyLeft..contentRight-4. For example a 72 px button at x 324 gives width 126 and x
     * 324+72-126 = 270.
     */
    private void addSortMenuOverlay(SortMenuTarget target, int anchorX, int anchorBottomY, int anchorWidth) {
        if (openSortMenu != target) return;
        int menuWidth = Math.max(anchorWidth, Math.min(SORT_MENU_WIDTH, bodyWidth()));
        int menuX = Math.min(Math.max(bodyLeft(), anchorX + anchorWidth - menuWidth), contentRight() - menuWidth - 4);
        int menuY = anchorBottomY;
        List<SortOrder> options = sortOptions(target);
        sortMenuPopup = new SortMenuPopup(target, menuX, menuY, menuWidth, options.size());
        int backdropX = menuX - 2;
        int backdropY = menuY - 2;
        int backdropWidth = menuWidth + 4;
        int backdropHeight = sortMenuPopup.height() + 4;
        addRenderableOnly((graphics, mouseX, mouseY, partialTick) -> renderMenuBackdrop(
                graphics, backdropX, backdropY, backdropWidth, backdropHeight));
        for (SortOrder order : options) {
            addIconTextButton(menuX, menuY, menuWidth, VanillaIconButton.Icon.LIST,
                    Component.literal(order.label()), order.tooltip(), () -> selectSortOrder(target, order));
            menuY += BUTTON_HEIGHT + GAP;
        }
    }

    private void renderMenuBackdrop(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xEA050505);
        graphics.hLine(x, x + width - 1, y, 0xFF7A7A7A);
        graphics.vLine(x, y, y + height - 1, 0xFF7A7A7A);
        graphics.hLine(x, x + width - 1, y + height - 1, 0xFF222222);
        graphics.vLine(x + width - 1, y, y + height - 1, 0xFF222222);
    }

    /**
     * Local tracks and playlists offer name and added orders; playlist detail offers its saved
     * order, both name orders and newest-first.
     */
    private static List<SortOrder> sortOptions(SortMenuTarget target) {
        return switch (target) {
            case NONE -> List.of();
            case LOCAL, PLAYLISTS -> List.of(
                    SortOrder.NAME_ASC,
                    SortOrder.NAME_DESC,
                    SortOrder.ADDED_NEWEST,
                    SortOrder.ADDED_OLDEST);
            case PLAYLIST_DETAIL -> List.of(
                    SortOrder.PLAYLIST_ORDER,
                    SortOrder.NAME_ASC,
                    SortOrder.NAME_DESC,
                    SortOrder.ADDED_NEWEST);
        };
    }

    /**
     * Stores the order for the list, resets that list to the top and closes the menu.
     */
    private void selectSortOrder(SortMenuTarget target, SortOrder order) {
        switch (target) {
            case NONE -> {
                return;
            }
            case LOCAL -> {
                localSortOrder = order;
                localScrollOffset = 0;
            }
            case PLAYLISTS -> {
                playlistSortOrder = order;
                playlistScrollOffset = 0;
            }
            case PLAYLIST_DETAIL -> {
                playlistDetailSortOrder = order;
                playlistDetailScrollOffset = 0;
            }
        }
        openSortMenu = SortMenuTarget.NONE;
        rebuildWidgets();
    }

    /**
     * The input is cleared right after the request is sent.
     */
    private void createPlaylist() {
        playlistNameInputValue = playlistNameInput == null ? playlistNameInputValue : playlistNameInput.getValue();
        viewModel.createPlaylist(playlistNameInputValue);
        playlistNameInputValue = "";
        if (playlistNameInput != null) playlistNameInput.setValue("");
    }

    /**
     * Switches to a new tab: saves typed text, closes menus, drops any drag, remembers the tab and
     * refreshes local music each time Local is entered.
     */
    private void selectTab(PlayerTab tab) {
        if (activeTab == tab) return;
        captureFieldValues();
        openSortMenu = SortMenuTarget.NONE;
        openPlaylistActionMenuPlaylistId = null;
        openPlaylistTrackActionMenuEntryId = null;
        playlistDragState = PlaylistDragState.none();
        activeTab = Objects.requireNonNull(tab, "tab");
        rememberNavigationTab(activeTab);
        if (activeTab == PlayerTab.LOCAL) {
            viewModel.refreshLocalMusic();
        }
        rebuildWidgets();
    }

    private static void rememberNavigationTab(PlayerTab tab) {
        // Only top-level tabs are remembered for the next opening; detail views are skipped.
        if (PlayerTab.navigationTabs().contains(tab)) lastVisitedNavigationTab = tab;
    }

    /**
     * Opens a playlist in the detail view from its top and also selects it in the view-model; the
     * detail view is not remembered as a navigation tab.
     */
    private void openPlaylist(Playlist playlist) {
        Objects.requireNonNull(playlist, "playlist");
        captureFieldValues();
        openSortMenu = SortMenuTarget.NONE;
        openPlaylistActionMenuPlaylistId = null;
        openPlaylistTrackActionMenuEntryId = null;
        playlistDragState = PlaylistDragState.none();
        openedPlaylistId = playlist.id();
        playlistDetailScrollOffset = 0;
        viewModel.selectPlaylist(playlist.id());
        activeTab = PlayerTab.PLAYLIST_DETAIL;
        rebuildWidgets();
    }

    private void returnToLibrary() {
        captureFieldValues();
        openSortMenu = SortMenuTarget.NONE;
        openPlaylistActionMenuPlaylistId = null;
        openPlaylistTrackActionMenuEntryId = null;
        playlistDragState = PlaylistDragState.none();
        activeTab = PlayerTab.LIBRARY;
        rememberNavigationTab(activeTab);
        rebuildWidgets();
    }

    /**
     * Resets the throttle and forces a scan so the list is current as soon as the view opens.
     */
    private void openPlaylistImportView() {
        captureFieldValues();
        openSortMenu = SortMenuTarget.NONE;
        openPlaylistActionMenuPlaylistId = null;
        openPlaylistTrackActionMenuEntryId = null;
        playlistImportScrollOffset = 0;
        activeTab = PlayerTab.PLAYLIST_IMPORT;
        nextPlaylistImportScanAtMillis = 0L;
        requestPlaylistImportCandidateScan(true);
        rebuildWidgets();
    }

    private void openPlaylistImportFolderOnly() {
        // Open the import folder and rescan it right away.
        viewModel.openPlaylistImportFolder();
        requestPlaylistImportCandidateScan(true);
    }

    /**
     * Starts a background scan unless one is in flight or, when not forced, less than 750 ms have
     * passed since the last one.
     */
    private void requestPlaylistImportCandidateScan(boolean force) {
        if (playlistImportScanInFlight) return;
        long now = System.currentTimeMillis();
        if (!force && now < nextPlaylistImportScanAtMillis) return;
        playlistImportScanInFlight = true;
        nextPlaylistImportScanAtMillis = now + 750L;
        // The view-model scans in the background; the result is applied on the client thread.
        viewModel.scanPlaylistImportCandidates().whenComplete((candidates, failure) -> {
            // With no client the flag is cleared at once, since nothing can run on the client
            // thread.
            Minecraft client = minecraft;
            if (client == null) {
                playlistImportScanInFlight = false;
                return;
            }
            // The flag and the list change on the client thread, where rendering and input read
            // them.
            client.execute(() -> {
                playlistImportScanInFlight = false;
                if (failure != null) {
                    if (activeTab == PlayerTab.PLAYLIST_IMPORT) {
                        viewModel.publishMessage("Unable to scan playlist import folder");
                    }
                    return;
                }
                List<PlaylistExchangeFileCandidate> normalized = List.copyOf(candidates);
                // A scan equal to the current list causes no rebuild; a changed list rebuilds only
                // while the import view is on screen.
                if (!playlistImportCandidates.equals(normalized)) {
                    playlistImportCandidates = normalized;
                    // The scroll offset is clamped when the rebuilt scroll window is created.
                    if (activeTab == PlayerTab.PLAYLIST_IMPORT && minecraft != null && minecraft.screen == this) {
                        rebuildWidgets();
                    }
                }
            });
        });
    }

    private void importPlaylistCandidate(PlaylistExchangeFileCandidate candidate) {
        // Returns to the Library so the import status and the new playlist are visible there.
        Objects.requireNonNull(candidate, "candidate");
        // Return to the library, where the import status and the new playlist show up.
        activeTab = PlayerTab.LIBRARY;
        playlistImportScrollOffset = 0;
        viewModel.importPlaylist(candidate.file());
        rebuildWidgets();
    }

    /**
     * Opens the picker tab for one track and remembers the tab to go back to.
     */
    private void choosePlaylistForTrack(MediaTrack track) {
        pendingPlaylistTrack = Objects.requireNonNull(track, "track");
        playlistPickerReturnTab = activeTab;
        playlistScrollOffset = 0;
        activeTab = PlayerTab.PLAYLIST_PICKER;
        rebuildWidgets();
    }

    /**
     * Adds the pending track once and goes back; the field is cleared first so a second click does
     * nothing.
     */
    private void addPendingTrackToPlaylist(Playlist playlist) {
        if (pendingPlaylistTrack == null) return;
        MediaTrack track = pendingPlaylistTrack;
        pendingPlaylistTrack = null;
        viewModel.addTrackToPlaylist(playlist.id(), track);
        activeTab = playlistPickerReturnTab;
        rebuildWidgets();
    }

    private void returnToPreviousTrackTab() {
        pendingPlaylistTrack = null;
        activeTab = playlistPickerReturnTab;
        rebuildWidgets();
    }

    /**
     * Looks the opened id up in the latest state; an empty result means the playlist was deleted.
     */
    private Optional<Playlist> openedPlaylist() {
        if (openedPlaylistId == null) return state.selectedPlaylist();
        return state.playlists().stream()
                .filter(playlist -> playlist.id().equals(openedPlaylistId))
                .findFirst();
    }

    /**
     * Takes the new state, prunes selections and leaves the detail view if its playlist is gone.
     * It rebuilds only when the structure revision or playback state changed and this screen is
     * showing; otherwise render still reads the new state, and a later init rebuilds.
     */
    private void onStateChanged(PlayerUiState nextState) {
        PlayerUiState previous = state;
        state = Objects.requireNonNull(nextState, "nextState");
        pruneMultiSelections(nextState);
        if (activeTab == PlayerTab.PLAYLIST_DETAIL
                && openedPlaylistId != null
                && state.playlists().stream().noneMatch(playlist -> playlist.id().equals(openedPlaylistId))) {
            activeTab = PlayerTab.LIBRARY;
            openedPlaylistId = null;
        }
        boolean structureChanged = nextState.structureRevision() != renderedStructureRevision;
        boolean playbackChanged = previous == null
                || previous.playbackState() != nextState.playbackState();
        if (minecraft != null && minecraft.screen == this && (structureChanged || playbackChanged)) {
            renderedStructureRevision = nextState.structureRevision();
            rebuildWidgets();
        }
    }

    /**
     * Drops selected ids that no longer exist in their lists; with no opened playlist the detail
     * selection is cleared.
     */
    private void pruneMultiSelections(PlayerUiState nextState) {
        searchSelection.retainOnly(nextState.searchResults().stream()
                .map(result -> result.track().id())
                .toList());
        queueSelection.retainOnly(nextState.queue().entries().stream()
                .map(QueueEntry::id)
                .toList());
        localSelection.retainOnly(viewModel.localTracks().stream()
                .map(MediaTrack::id)
                .toList());
        openedPlaylist().ifPresentOrElse(
                playlist -> playlistDetailSelection.retainOnly(playlist.entries().stream()
                        .map(PlaylistEntry::id)
                        .toList()),
                playlistDetailSelection::clear);
    }

    /**
     * Only the lower bound is applied here; the NONE target changes nothing.
     */
    private void updateScrollOffset(ScrollTarget target, int firstIndex) {
        switch (target) {
            case SEARCH -> searchScrollOffset = Math.max(0, firstIndex);
            case QUEUE -> queueScrollOffset = Math.max(0, firstIndex);
            case LOCAL -> localScrollOffset = Math.max(0, firstIndex);
            case PLAYLISTS -> playlistScrollOffset = Math.max(0, firstIndex);
            case PLAYLIST_IMPORT -> playlistImportScrollOffset = Math.max(0, firstIndex);
            case PLAYLIST_DETAIL -> playlistDetailScrollOffset = Math.max(0, firstIndex);
        }
    }

    private ScrollWindow scrollWindow(int requestedFirstIndex, int itemCount, int rowTop) {
        return scrollWindow(requestedFirstIndex, itemCount, rowTop, ROW_HEIGHT);
    }

    /**
     * Fits as many rows as the space to bodyBottom allows, at least 1 and at most 10. For example
     * bodyBottom 300, rowTop 150 and 42 px rows leave 148 px, so 3 rows; 12 px rows give 12,
     * capped to 10.
     */
    private ScrollWindow scrollWindow(int requestedFirstIndex, int itemCount, int rowTop, int rowHeight) {
        int normalizedRowHeight = Math.max(1, rowHeight);
        int availableHeight = Math.max(normalizedRowHeight, bodyBottom() - rowTop - GAP);
        int rowCapacity = Math.max(1, Math.min(TRACKS_PER_PAGE, availableHeight / normalizedRowHeight));
        return ScrollWindow.of(requestedFirstIndex, rowCapacity, itemCount);
    }

    private void registerViewport(ScrollTarget target, int x, int y, int width, ScrollWindow window, boolean secondary) {
        registerViewport(target, x, y, width, window, secondary, ROW_HEIGHT);
    }

    /**
     * The viewport's height is the window's row capacity times the row height, so wheel and
     * scrollbar areas cover exactly the drawn rows.
     */
    private void registerViewport(ScrollTarget target, int x, int y, int width, ScrollWindow window,
                                  boolean secondary, int rowHeight) {
        int normalizedRowHeight = Math.max(1, rowHeight);
        ScrollViewport viewport = new ScrollViewport(target, x, y, width,
                Math.max(normalizedRowHeight, window.visibleRowCapacity() * normalizedRowHeight), window);
        if (secondary) secondaryViewport = viewport;
        else primaryViewport = viewport;
    }

    private List<MediaTrack> filterAndSortTracks(List<MediaTrack> tracks, String query, SortOrder order) {
        return filterTracks(tracks, query).stream().sorted(trackComparator(order)).toList();
    }

    private List<Playlist> filterAndSortPlaylists(List<Playlist> playlists, String query, SortOrder order) {
        return filterPlaylists(playlists, query).stream().sorted(playlistComparator(order)).toList();
    }

    private List<PlaylistEntry> filterAndSortPlaylistEntries(List<PlaylistEntry> entries, String query, SortOrder order) {
        List<PlaylistEntry> filtered = filterPlaylistEntries(entries, query);
        // Playlist order keeps the stored order of the filtered entries.
        if (order == SortOrder.PLAYLIST_ORDER) return filtered;
        return filtered.stream().sorted(playlistEntryComparator(order)).toList();
    }

    /**
     * A blank query returns the list given; otherwise the match is a case-insensitive substring
     * test on "title — artist".
     */
    private List<MediaTrack> filterTracks(List<MediaTrack> tracks, String query) {
        String normalizedQuery = normalizeFilter(query);
        if (normalizedQuery.isEmpty()) return tracks;
        return tracks.stream()
                .filter(track -> normalizeFilter(trackLabel(track)).contains(normalizedQuery))
                .toList();
    }

    private List<Playlist> filterPlaylists(List<Playlist> playlists, String query) {
        String normalizedQuery = normalizeFilter(query);
        if (normalizedQuery.isEmpty()) return playlists;
        return playlists.stream()
                .filter(playlist -> normalizeFilter(playlist.name()).contains(normalizedQuery))
                .toList();
    }

    private List<PlaylistEntry> filterPlaylistEntries(List<PlaylistEntry> entries, String query) {
        String normalizedQuery = normalizeFilter(query);
        if (normalizedQuery.isEmpty()) return entries;
        return entries.stream()
                .filter(entry -> normalizeFilter(trackLabel(entry.track())).contains(normalizedQuery))
                .toList();
    }

    /**
     * Tracks have no playlist order, so it sorts by name; the added orders break ties by name.
     */
    private static Comparator<MediaTrack> trackComparator(SortOrder order) {
        Comparator<MediaTrack> name = Comparator.comparing(track -> normalizeFilter(trackLabel(track)));
        Comparator<MediaTrack> added = Comparator.comparingLong(MusicPlayerScreen::localTrackTimestamp);
        return switch (order) {
            case PLAYLIST_ORDER, NAME_ASC -> name;
            case NAME_DESC -> name.reversed();
            case ADDED_NEWEST -> added.reversed().thenComparing(name);
            case ADDED_OLDEST -> added.thenComparing(name);
        };
    }

    private static Comparator<Playlist> playlistComparator(SortOrder order) {
        Comparator<Playlist> name = Comparator.comparing(playlist -> normalizeFilter(playlist.name()));
        Comparator<Playlist> added = Comparator.comparing(Playlist::createdAt);
        return switch (order) {
            case PLAYLIST_ORDER, NAME_ASC -> name;
            case NAME_DESC -> name.reversed();
            case ADDED_NEWEST -> added.reversed().thenComparing(name);
            case ADDED_OLDEST -> added.thenComparing(name);
        };
    }

    private static Comparator<PlaylistEntry> playlistEntryComparator(SortOrder order) {
        Comparator<PlaylistEntry> name = Comparator.comparing(entry -> normalizeFilter(trackLabel(entry.track())));
        Comparator<PlaylistEntry> added = Comparator.comparing(PlaylistEntry::addedAt);
        return switch (order) {
            case PLAYLIST_ORDER, NAME_ASC -> name;
            case NAME_DESC -> name.reversed();
            case ADDED_NEWEST -> added.reversed().thenComparing(name);
            case ADDED_OLDEST -> added.thenComparing(name);
        };
    }

    private static String normalizeFilter(String value) {
        return Objects.requireNonNull(value, "value").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Saves typed text, stores the search query in the view-model and the search offset in the
     * static field, and resets a list to the top only when its filter text changed.
     */
    private void captureFieldValues() {
        if (sourceInput != null) sourceInputValue = sourceInput.getValue();
        if (searchInput != null) searchInputValue = searchInput.getValue();
        viewModel.rememberSearchQuery(searchInputValue);
        lastSearchScrollOffset = Math.max(0, searchScrollOffset);
        if (playlistNameInput != null) playlistNameInputValue = playlistNameInput.getValue();
        if (localFilterInput != null && !localFilterInput.getValue().equals(localFilterValue)) {
            localFilterValue = localFilterInput.getValue();
            localScrollOffset = 0;
        }
        if (playlistFilterInput != null && !playlistFilterInput.getValue().equals(playlistFilterValue)) {
            playlistFilterValue = playlistFilterInput.getValue();
            playlistScrollOffset = 0;
        }
        if (playlistDetailFilterInput != null
                && !playlistDetailFilterInput.getValue().equals(playlistDetailFilterValue)) {
            playlistDetailFilterValue = playlistDetailFilterInput.getValue();
            playlistDetailScrollOffset = 0;
        }
    }

    /**
     * Centres the frame in the window, at least one margin from the left edge.
     */
    private int contentLeft() {
        return Math.max(HORIZONTAL_MARGIN, (width - contentWidth()) / 2);
    }

    private int contentRight() {
        return contentLeft() + contentWidth();
    }

    private int contentWidth() {
        return Math.max(CONTENT_MIN_WIDTH, width - HORIZONTAL_MARGIN * 2);
    }

    /**
     * The frame bottom is at least 221 px down, even in short windows.
     */
    private int frameBottom() {
        return Math.max(221, height - FRAME_BOTTOM_MARGIN);
    }

    private int frameHeight() {
        return frameBottom() - FRAME_TOP;
    }

    private int tabTop() {
        return 25;
    }

    /**
     * 25+16+4+1 = 46 px from the top.
     */
    private int bodyTop() {
        return tabTop() + TAB_HEIGHT + GAP * 2 + 1;
    }

    private int bodyBottom() {
        return frameBottom() - FOOTER_HEIGHT;
    }

    private int bodyLeft() {
        return contentLeft() + BODY_PADDING;
    }

    private int bodyWidth() {
        return contentWidth() - BODY_PADDING * 2;
    }

    private VanillaIconButton.Icon playerPauseIcon() {
        return viewModel.isPlayerTabPlaybackPlaying() ? VanillaIconButton.Icon.PAUSE : VanillaIconButton.Icon.PLAY;
    }

    private VanillaIconButton.Icon queueTransportIcon() {
        return viewModel.isQueuePlaybackPlaying() ? VanillaIconButton.Icon.PAUSE : VanillaIconButton.Icon.PLAY;
    }

    private String queuePauseTooltip() {
        if (viewModel.isQueuePlaybackPlaying()) return "Pause queue playback";
        if (viewModel.isQueuePlaybackPaused()) return "Resume queue playback";
        return "Start queue";
    }

    private String localTrackRowTitle(MediaTrack track) {
        String title = trackLabel(track);
        // Added orders append the import time read from the track's metadata.
        return localSortOrder.showsAddedTimestamp() ? title + " • Added " + formatTimestamp(localTrackTimestamp(track)) : title;
    }

    private String playlistRowStaticSuffix(Playlist playlist) {
        String suffix = " (" + playlist.entries().size() + ")";
        return playlistSortOrder.showsAddedTimestamp()
                ? suffix + " • Added " + formatTimestamp(playlist.createdAt().toEpochMilli())
                : suffix;
    }

    private String playlistTrackRowTitle(PlaylistEntry entry) {
        String title = trackLabel(entry.track());
        return playlistDetailSortOrder.showsAddedTimestamp()
                ? title + " • Added " + formatTimestamp(entry.addedAt().toEpochMilli())
                : title;
    }

    /**
     * A missing or non-numeric value gives 0, and negative values become 0, so such tracks show
     * "Unknown" and sort as oldest.
     */
    private static long localTrackTimestamp(MediaTrack track) {
        String timestamp = track.metadata().getOrDefault("jaldarel.local.added_at", "0");
        try {
            return Math.max(0L, Long.parseLong(timestamp));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static String formatTimestamp(long epochMillis) {
        return epochMillis <= 0L ? "Unknown" : LIST_DATE_FORMAT.format(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * Messages containing "unable", "failed" or "error" in any case are red; otherwise yellow
     * while busy and green when idle.
     */
    private int statusColor(String message, boolean busy) {
        String normalized = message.toLowerCase(Locale.ROOT);
        if (normalized.contains("unable") || normalized.contains("failed") || normalized.contains("error")) {
            return ERROR_COLOR;
        }
        return busy ? SECTION_COLOR : SUCCESS_COLOR;
    }

    /**
     * Text wider than maximumWidth is cut and ends with "…", with the ellipsis width taken into
     * account.
     */
    private String shorten(String value, int maximumWidth) {
        if (font.width(value) <= maximumWidth) return value;
        return font.plainSubstrByWidth(value, Math.max(1, maximumWidth - font.width("…"))) + "…";
    }

    private static String trackLabel(MediaTrack track) {
        // "title — artist", or just the title when the artist is blank.
        return track.artist().isBlank() ? track.title() : track.title() + " — " + track.artist();
    }

    /**
     * Unregisters the listener once and disposes the view-model.
     */
    private void disposeViewModel() {
        if (listenerRegistered) {
            viewModel.removeListener(stateListener);
            listenerRegistered = false;
        }
        viewModel.dispose();
    }

    /**
     * A list area with its scroll window; none() has zero size, so it contains no point.
     */
    private record ScrollViewport(ScrollTarget target, int x, int y, int width, int height, ScrollWindow window) {
        private static ScrollViewport none() {
            return new ScrollViewport(ScrollTarget.NONE, 0, 0, 0, 0, ScrollWindow.of(0, 1, 0));
        }

        /**
         * The 5 px bar starts GAP+1 px right of the list, inside the scrollbar gutter.
         */
        private int scrollbarX() {
            return x + width + GAP + 1;
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }

        private boolean containsScrollbar(double mouseX, double mouseY) {
            return mouseX >= scrollbarX() && mouseX < scrollbarX() + 5
                    && mouseY >= y && mouseY < y + height;
        }
    }

    /**
     * A whole-row hit area for ctrl-click, tied to the row's selection id and model.
     */
    private record TrackRowHitBox(int x, int y, int width, int height, UUID selectionId,
                                  TrackSelectionModel selectionModel) {
        private TrackRowHitBox {
            selectionId = Objects.requireNonNull(selectionId, "selectionId");
            selectionModel = Objects.requireNonNull(selectionModel, "selectionModel");
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    /**
     * Area and scroll window of the target popup; none() has zero size, so contains is false.
     */
    private record PlaylistTargetPopup(int x, int y, int width, int height, int listTop, ScrollWindow window) {
        private static PlaylistTargetPopup none() {
            return new PlaylistTargetPopup(0, 0, 0, 0, 0, ScrollWindow.of(0, 1, 0));
        }

        private boolean contains(double mouseX, double mouseY) {
            return width > 0 && height > 0
                    && mouseX >= x && mouseX < x + width
                    && mouseY >= y && mouseY < y + height;
        }
    }

    private record PlaylistDragHandleHitBox(UUID playlistId, UUID entryId, int x, int y, int size, boolean active) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
        }
    }

    /**
     * Tests only y, so dragging sideways out of the list still finds the row.
     */
    private record PlaylistDropTarget(UUID playlistId, UUID entryId, int x, int y, int width, int height) {
        private boolean contains(double mouseY) {
            return mouseY >= y && mouseY < y + height;
        }

        private int centerY() {
            return y + height / 2;
        }
    }

    private record PlaylistTrackPointerPressHitBox(UUID playlistId, UUID entryId, int x, int y,
                                                  int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    /**
     * A pending press on a title; none() uses null ids, which isPresent reports as absent.
     */
    private record PlaylistTrackPointerPress(UUID playlistId, UUID entryId, int startX, int startY) {
        private static PlaylistTrackPointerPress none() {
            return new PlaylistTrackPointerPress(null, null, 0, 0);
        }

        private static PlaylistTrackPointerPress begin(UUID playlistId, UUID entryId,
                                                      double mouseX, double mouseY) {
            return new PlaylistTrackPointerPress(Objects.requireNonNull(playlistId, "playlistId"),
                    Objects.requireNonNull(entryId, "entryId"), (int) Math.round(mouseX),
                    (int) Math.round(mouseY));
        }

        private boolean isPresent() {
            return playlistId != null && entryId != null;
        }

        /**
         * Rounds both points first. For example a press at (10,10) and a pointer at (12.4,13.6)
         * gives dx 2, dy 4, and 4+16 = 20, so the drag starts.
         */
        private boolean exceedsDragThreshold(double mouseX, double mouseY) {
            int deltaX = (int) Math.round(mouseX) - startX;
            int deltaY = (int) Math.round(mouseY) - startY;
            return deltaX * deltaX + deltaY * deltaY >= PLAYLIST_DRAG_START_DISTANCE_SQUARED;
        }
    }

    /**
     * Dragged entry, the row it would land on and whether before or after it, plus the pointer for
     * the ghost; each change makes a new record.
     */
    private record PlaylistDragState(UUID playlistId, UUID entryId, Optional<UUID> dropTargetEntryId,
                                     boolean afterDropTarget, int pointerX, int pointerY) {
        private static PlaylistDragState none() {
            return new PlaylistDragState(null, null, Optional.empty(), false, 0, 0);
        }

        private static PlaylistDragState begin(UUID playlistId, UUID entryId, double mouseX, double mouseY) {
            return new PlaylistDragState(Objects.requireNonNull(playlistId, "playlistId"),
                    Objects.requireNonNull(entryId, "entryId"), Optional.empty(), false,
                    (int) Math.round(mouseX), (int) Math.round(mouseY));
        }

        private boolean isPresent() {
            return playlistId != null && entryId != null;
        }

        private PlaylistDragState withPointer(double mouseX, double mouseY) {
            return new PlaylistDragState(playlistId, entryId, dropTargetEntryId, afterDropTarget,
                    (int) Math.round(mouseX), (int) Math.round(mouseY));
        }

        private PlaylistDragState withDropTarget(UUID targetEntryId, boolean afterTarget,
                                                 double mouseX, double mouseY) {
            return new PlaylistDragState(playlistId, entryId,
                    Optional.of(Objects.requireNonNull(targetEntryId, "targetEntryId")), afterTarget,
                    (int) Math.round(mouseX), (int) Math.round(mouseY));
        }
    }

    /**
     * Two stacked options, 14+2+14 = 30 px high, for moving an entry up or down.
     */
    private record PlaylistTrackActionMenuPopup(UUID playlistId, UUID entryId, int x, int y, int width) {
        private static final int OPTION_COUNT = 2;

        private static PlaylistTrackActionMenuPopup none() {
            return new PlaylistTrackActionMenuPopup(null, null, 0, 0, 0);
        }

        private static int optionHeight() {
            return BUTTON_HEIGHT * OPTION_COUNT + GAP * (OPTION_COUNT - 1);
        }

        private boolean isOpen() {
            return playlistId != null && entryId != null;
        }

        private boolean contains(double mouseX, double mouseY) {
            return isOpen() && mouseX >= x && mouseX < x + width
                    && mouseY >= y && mouseY < y + optionHeight();
        }

        /**
         * Callers test contains first. For example an offset of 15 falls in the gap (15/16 = 0,
         * 15%16 = 15 ≥ 14) and gives -1, while 16 gives option 1.
         */
        private int optionIndexAt(double mouseY) {
            int offset = (int) mouseY - y;
            int step = BUTTON_HEIGHT + GAP;
            int index = offset / step;
            return index >= 0 && index < OPTION_COUNT && offset % step < BUTTON_HEIGHT ? index : -1;
        }
    }

    private record PlaylistTrackActionMenuAnchor(UUID playlistId, UUID entryId, int x, int y, int size) {
        private static PlaylistTrackActionMenuAnchor none() {
            return new PlaylistTrackActionMenuAnchor(null, null, 0, 0, 0);
        }

        private boolean isPresent() {
            return playlistId != null && entryId != null;
        }

        private int right() {
            return x + size;
        }

        private int bottom() {
            return y + size;
        }
    }

    /**
     * The first five are the navigation buttons; the last three are views reached from them and
     * are not remembered across openings.
     */
    private enum PlayerTab {
        PLAYER("Player"), SEARCH("Search"), QUEUE("Queue"), LOCAL("Local"),
        LIBRARY("Library"), PLAYLIST_IMPORT("Import playlist"), PLAYLIST_DETAIL("Playlist"), PLAYLIST_PICKER("Choose playlist");

        private final String label;
        PlayerTab(String label) { this.label = label; }
        private String label() { return label; }

        private static List<PlayerTab> navigationTabs() {
            return List.of(PLAYER, SEARCH, QUEUE, LOCAL, LIBRARY);
        }
    }

    private enum SortMenuTarget {
        NONE,
        LOCAL,
        PLAYLISTS,
        PLAYLIST_DETAIL
    }

    private enum ScrollTarget {
        NONE,
        SEARCH,
        QUEUE,
        LOCAL,
        PLAYLISTS,
        PLAYLIST_IMPORT,
        PLAYLIST_DETAIL
    }

    /**
     * Open sort menu; four options give 4*14+3*2 = 62 px height.
     */
    private record SortMenuPopup(
            SortMenuTarget target,
            int x,
            int y,
            int width,
            int optionCount) {
        static SortMenuPopup none() {
            return new SortMenuPopup(SortMenuTarget.NONE, 0, 0, 0, 0);
        }

        boolean contains(double mouseX, double mouseY) {
            return target != SortMenuTarget.NONE
                    && mouseX >= x && mouseX < x + width
                    && mouseY >= y && mouseY < y + optionCount * BUTTON_HEIGHT + Math.max(0, optionCount - 1) * GAP;
        }

        int height() {
            return optionCount * BUTTON_HEIGHT + Math.max(0, optionCount - 1) * GAP;
        }

        int optionIndexAt(double mouseY) {
            int offset = (int) mouseY - y;
            int step = BUTTON_HEIGHT + GAP;
            int index = offset / step;
            return index >= 0 && index < optionCount && offset % step < BUTTON_HEIGHT ? index : -1;
        }
    }

    /**
     * Open playlist action menu with four options, also 62 px high; the option index picks the
     * action in selectPlaylistAction.
     */
    private record PlaylistActionMenuPopup(UUID playlistId, int x, int y, int width) {
        private static final int OPTION_COUNT = 4;

        static PlaylistActionMenuPopup none() {
            return new PlaylistActionMenuPopup(null, 0, 0, 0);
        }

        static int optionHeight() {
            return BUTTON_HEIGHT * OPTION_COUNT + GAP * (OPTION_COUNT - 1);
        }

        boolean isOpen() {
            return playlistId != null;
        }

        boolean contains(double mouseX, double mouseY) {
            return isOpen() && mouseX >= x && mouseX < x + width
                    && mouseY >= y && mouseY < y + optionHeight();
        }

        int optionIndexAt(double mouseY) {
            int offset = (int) mouseY - y;
            int step = BUTTON_HEIGHT + GAP;
            int index = offset / step;
            return index >= 0 && index < OPTION_COUNT && offset % step < BUTTON_HEIGHT ? index : -1;
        }
    }

    private record PlaylistActionMenuAnchor(UUID playlistId, int x, int y, int size) {
        static PlaylistActionMenuAnchor none() {
            return new PlaylistActionMenuAnchor(null, 0, 0, 0);
        }

        boolean isPresent() {
            return playlistId != null;
        }

        int right() {
            return x + size;
        }

        int bottom() {
            return y + size;
        }
    }

    private enum LiveFilterTarget {
        LOCAL,
        PLAYLISTS,
        PLAYLIST_DETAIL
    }

    /**
     * Sort choices with their menu label and tooltip; the ADDED orders also show the added
     * timestamp in row titles.
     */
    private enum SortOrder {
        PLAYLIST_ORDER("Playlist order", "Show the saved playlist order", false),
        NAME_ASC("Name A-Z", "Sort by name from A to Z", false),
        NAME_DESC("Name Z-A", "Sort by name from Z to A", false),
        ADDED_NEWEST("Added newest", "Show newest additions first", true),
        ADDED_OLDEST("Added oldest", "Show oldest additions first", true);

        private final String label;
        private final String tooltip;
        private final boolean showsAddedTimestamp;

        SortOrder(String label, String tooltip, boolean showsAddedTimestamp) {
            this.label = label;
            this.tooltip = tooltip;
            this.showsAddedTimestamp = showsAddedTimestamp;
        }

        private String label() {
            return label;
        }

        private String tooltip() {
            return tooltip;
        }

        private boolean showsAddedTimestamp() {
            return showsAddedTimestamp;
        }
    }
}
