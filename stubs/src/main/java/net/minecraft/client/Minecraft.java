// Stand-in for Minecraft 1.21.1 (net.minecraft.client.Minecraft): the client. It is an Executor for
// its main thread, holds the world, player and screen, and opens screens as the game does.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft implements Executor {
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private final Thread mainThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Window window = new Window(427, 240);
    private final ResourceManager resourceManager = new ResourceManager();
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private volatile boolean windowActive = true;

    /** Must be made on the thread that then runs the game (the main thread). */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs the task now when called on the main thread, else queues it for the main thread. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == mainThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the tasks queued from other threads; called by the main loop. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public Window getWindow() {
        return window;
    }

    /** A world is always a singleplayer world here. */
    public boolean hasSingleplayerServer() {
        return level != null;
    }

    /** The singleplayer game pauses while a pause screen is open. */
    public boolean isPaused() {
        return level != null && screen != null && screen.isPauseScreen();
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public void setWindowActive(boolean windowActive) {
        this.windowActive = windowActive;
    }
}
