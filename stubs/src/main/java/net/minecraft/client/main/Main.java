// Stand-in for Minecraft 1.21.1 with NeoForge (net.minecraft.client.main.Main): the launcher. It does
// the game's and the mod loader's part for the mod, and reads the host's inputs from standard input,
// one command a line (see README.md):
//   tick N | wait SECONDS | join [overworld|nether|end] [underwater] [indoors] | leave
//   key NAME | type TEXT | click X Y | drag X1 Y1 X2 Y2 | scroll X Y AMOUNT | drop PATH... | focus on|off
//   /COMMAND | sound ID | config | options | render | screenshot FILE.png | quit
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

public final class Main {
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_F1 = 290;
    private static final Map<String, Integer> NAMED_KEYS = Map.ofEntries(
            Map.entry("SPACE", 32), Map.entry("ESCAPE", KEY_ESCAPE), Map.entry("ENTER", 257), Map.entry("TAB", 258),
            Map.entry("BACKSPACE", 259), Map.entry("DELETE", 261), Map.entry("RIGHT", 262), Map.entry("LEFT", 263),
            Map.entry("DOWN", 264), Map.entry("UP", 265), Map.entry("HOME", 268), Map.entry("END", 269),
            Map.entry("KP_ENTER", 335));
    private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final Minecraft minecraft;
    private final PrintStream out;
    private final IEventBus modBus = BusBuilder.builder().build();
    private final List<ModContainer> containers = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSourceStack source;
    private int mouseX;
    private int mouseY;

    private Main(Minecraft minecraft, PrintStream out) {
        this.minecraft = minecraft;
        this.out = out;
        this.source = new CommandSourceStack(message -> out.println("[chat] " + message.getString()));
    }

    /**
     * Minecraft's launcher parses many options and runs the render loop itself; here only
     * --gameDir is read, the last one winning when it repeats, and the game advances only as the
     * commands read from standard input drive it.
     */
    public static void main(String[] args) throws IOException {
        File gameDirectory = new File("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDirectory = new File(args[i + 1]);
            }
        }
        Main game = start(gameDirectory, System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && game.run(line)) {
            // Each line is one command.
        }
        // Exiting runs the JVM shutdown hooks, as closing the game does.
        System.exit(0);
    }

    /**
     * Steps 1-3 of the start: the client, the mods constructed on a new mod bus, then key mappings,
     * client setup (its enqueued work runs on this thread) and client commands.
     */
    public static Main start(File gameDirectory, PrintStream out) {
        // The event bus logs through log4j-api; its simple logger is enough here.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        gameDirectory.mkdirs();
        // This stub swaps in a new game bus on every start, whereas in NeoForge this bus is a
        // single final one created once.
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        Main game = new Main(new Minecraft(gameDirectory), out);
        game.constructMods();
        game.modBus.post(new RegisterKeyMappingsEvent(game.minecraft.options));
        FMLClientSetupEvent setup = new FMLClientSetupEvent(game.minecraft);
        game.modBus.post(setup);
        setup.joinWork();
        // Client commands are registered only once, at start, whereas NeoForge posts this event
        // again each time the client rebuilds its command tree, such as on joining a world.
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(game.dispatcher));
        out.println("[game] started in " + gameDirectory);
        return game;
    }

    /** Constructs every @Mod class for the client found beside META-INF/neoforge.mods.toml. */
    private void constructMods() {
        try {
            URL toml = Main.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
            if (toml == null) {
                throw new IllegalStateException("No META-INF/neoforge.mods.toml on the classpath");
            }
            URI uri = toml.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException alreadyOpen) {
                    // Opened by an earlier start.
                }
            }
            Path root = Path.of(uri).getParent().getParent();
            List<String> classNames;
            try (Stream<Path> files = Files.walk(root)) {
                classNames = files.map(file -> root.relativize(file).toString())
                        .filter(name -> name.endsWith(".class"))
                        .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.').replace('\\', '.'))
                        .sorted().toList();
            }
            for (String className : classNames) {
                Class<?> type;
                try {
                    type = Class.forName(className, false, Main.class.getClassLoader());
                } catch (ClassNotFoundException | LinkageError unloadable) {
                    continue;
                }
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && List.of(mod.dist()).contains(Dist.CLIENT)) {
                    construct(type, container(mod.value()));
                }
            }
        } catch (Exception failure) {
            throw new IllegalStateException("Mod loading failed", failure);
        }
    }

    private ModContainer container(String modId) {
        return containers.stream().filter(container -> container.getModId().equals(modId)).findFirst().orElseGet(() -> {
            ModContainer container = new ModContainer(modId);
            containers.add(container);
            return container;
        });
    }

    private void construct(Class<?> type, ModContainer container) throws ReflectiveOperationException {
        // FML requires exactly one public constructor and rejects parameter types other than
        // these; this stub takes the first constructor and passes null for any other type.
        Constructor<?> constructor = type.getConstructors()[0];
        Class<?>[] parameters = constructor.getParameterTypes();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            arguments[i] = parameters[i] == IEventBus.class ? modBus
                    : parameters[i] == ModContainer.class ? container
                    : parameters[i] == Dist.class ? Dist.CLIENT : null;
        }
        constructor.newInstance(arguments);
    }

    /** Step 4: runs one command line; false for quit. */
    public boolean run(String line) {
        Screen before = minecraft.screen;
        String[] words = line.trim().split("\\s+");
        try {
            if (!dispatch(line.trim(), words)) {
                return false;
            }
        } catch (RuntimeException failure) {
            out.println("[error] " + failure);
            failure.printStackTrace();
        }
        minecraft.runAllTasks();
        if (minecraft.screen != before) {
            out.println("[screen] " + (minecraft.screen == null ? "none" : minecraft.screen.getClass().getSimpleName()));
        }
        return true;
    }

    private boolean dispatch(String line, String[] words) {
        Screen screen = minecraft.screen;
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        if (line.startsWith("/")) {
            try {
                dispatcher.execute(line.substring(1), source);
            } catch (CommandSyntaxException error) {
                out.println("[chat] " + error.getMessage());
            }
            return true;
        }
        switch (words[0]) {
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    tick();
                }
            }
            case "wait" -> waitSeconds(Double.parseDouble(words[1]));
            case "join" -> join(List.of(words).subList(1, words.length));
            case "leave" -> {
                minecraft.level = null;
                minecraft.player = null;
                minecraft.setScreen(null);
                out.println("[game] left the world");
            }
            case "key" -> key(keyCode(words[1]));
            case "type" -> {
                if (screen != null) {
                    line.substring(line.indexOf(' ') + 1).chars().forEach(character -> screen.charTyped((char) character, 0));
                }
            }
            case "click" -> {
                move(words[1], words[2]);
                if (screen != null) {
                    screen.mouseClicked(mouseX, mouseY, 0);
                    screen.mouseReleased(mouseX, mouseY, 0);
                }
            }
            case "drag" -> drag(words);
            case "scroll" -> {
                move(words[1], words[2]);
                if (screen != null) {
                    screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
                }
            }
            case "drop" -> {
                List<Path> paths = new ArrayList<>();
                Matcher matcher = ARGUMENT.matcher(line.substring(line.indexOf(' ') + 1));
                while (matcher.find()) {
                    paths.add(Path.of(matcher.group(1) != null ? matcher.group(1) : matcher.group(2)).toAbsolutePath());
                }
                if (screen != null) {
                    screen.onFilesDrop(paths);
                }
            }
            case "focus" -> minecraft.setWindowActive(words[1].equals("on"));
            case "sound" -> minecraft.getSoundManager().play(new SimpleSoundInstance(ResourceLocation.parse(words[1]), SoundSource.MASTER));
            case "config" -> containers.stream()
                    .flatMap(container -> container.getCustomExtension(IConfigScreenFactory.class)
                            .map(factory -> factory.createScreen(container, screen)).stream())
                    .findFirst()
                    .ifPresentOrElse(minecraft::setScreen, () -> out.println("[error] no mod registers a config screen"));
            case "options" -> minecraft.setScreen(new OptionsScreen(screen, minecraft.options));
            case "render" -> render().forEach(drawn -> out.println("  " + drawn));
            case "screenshot" -> {
                BufferedImage image = new BufferedImage(guiWidth(), guiHeight(), BufferedImage.TYPE_INT_ARGB);
                render(image);
                try {
                    ImageIO.write(image, "png", new File(words[1]));
                } catch (IOException failure) {
                    throw new IllegalStateException("Unable to write " + words[1], failure);
                }
                out.println("[game] saved " + words[1]);
            }
            case "quit" -> {
                return false;
            }
            default -> out.println("[error] unknown command: " + words[0]);
        }
        return true;
    }

    /** One client tick: queued tasks, the screen's tick, then ClientTickEvent.Post. */
    public void tick() {
        minecraft.runAllTasks();
        if (minecraft.screen != null) {
            minecraft.screen.tick();
        }
        // Only ClientTickEvent.Post is posted, and no level or player ticks, whereas Minecraft
        // with NeoForge also posts ClientTickEvent.Pre and ticks the world each tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        minecraft.runAllTasks();
    }

    private void waitSeconds(double seconds) {
        long start = System.nanoTime();
        long ticks = Math.round(seconds * 20);
        for (long i = 1; i <= ticks; i++) {
            long due = start + i * 50_000_000L;
            while (System.nanoTime() < due) {
                minecraft.runAllTasks();
                try {
                    Thread.sleep(Math.max(1, Math.min(5, (due - System.nanoTime()) / 1_000_000)));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            tick();
        }
    }

    private void join(List<String> options) {
        ResourceKey<Level> dimension = options.contains("nether") ? Level.NETHER : options.contains("end") ? Level.END : Level.OVERWORLD;
        minecraft.level = new ClientLevel(dimension, !options.contains("indoors"));
        minecraft.player = new LocalPlayer(options.contains("underwater"));
        minecraft.setScreen(null);
        // Music starts once on join, chosen only by whether the dimension is the Nether, whereas
        // Minecraft's music manager picks and restarts tracks by situation as the game ticks.
        minecraft.getMusicManager().startPlaying(dimension == Level.NETHER ? "minecraft:music.nether" : "minecraft:music.game");
        out.println("[game] joined " + String.join(" ", options.isEmpty() ? List.of("overworld") : options));
    }

    /** A key press: to the open screen, else ESC pauses a world, F1 hides the HUD, and the rest click key mappings. */
    private void key(int keyCode) {
        if (minecraft.screen != null) {
            minecraft.screen.keyPressed(keyCode, 0, 0);
        } else if (keyCode == KEY_ESCAPE) {
            if (minecraft.level != null) {
                minecraft.setScreen(new PauseScreen());
            }
        } else if (keyCode == KEY_F1) {
            minecraft.options.hideGui = !minecraft.options.hideGui;
        } else {
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(keyCode));
        }
    }

    /** GLFW key codes: letters and digits are their ASCII codes, F1..F25 start at 290. */
    private static int keyCode(String name) {
        String key = name.toUpperCase();
        if (NAMED_KEYS.containsKey(key)) {
            return NAMED_KEYS.get(key);
        }
        if (key.length() == 1 && (Character.isLetterOrDigit(key.charAt(0)))) {
            return key.charAt(0);
        }
        if (key.matches("F([1-9]|1[0-9]|2[0-5])")) {
            return KEY_F1 - 1 + Integer.parseInt(key.substring(1));
        }
        throw new IllegalArgumentException("Unknown key " + name);
    }

    private void move(String x, String y) {
        mouseX = Integer.parseInt(x);
        mouseY = Integer.parseInt(y);
        if (minecraft.screen != null) {
            minecraft.screen.mouseMoved(mouseX, mouseY);
        }
    }

    private void drag(String[] words) {
        Screen screen = minecraft.screen;
        move(words[1], words[2]);
        if (screen == null) {
            return;
        }
        int fromX = mouseX;
        int fromY = mouseY;
        int toX = Integer.parseInt(words[3]);
        int toY = Integer.parseInt(words[4]);
        screen.mouseClicked(fromX, fromY, 0);
        int steps = 8;
        for (int step = 1; step <= steps; step++) {
            int x = fromX + (toX - fromX) * step / steps;
            int y = fromY + (toY - fromY) * step / steps;
            double dragX = x - mouseX;
            double dragY = y - mouseY;
            mouseX = x;
            mouseY = y;
            screen.mouseMoved(x, y);
            screen.mouseDragged(x, y, 0, dragX, dragY);
        }
        screen.mouseReleased(toX, toY, 0);
    }

    /** One frame, as render prints it: everything drawn, with its position. */
    public List<GuiGraphics.Drawn> render() {
        return render(new BufferedImage(guiWidth(), guiHeight(), BufferedImage.TYPE_INT_ARGB));
    }

    private List<GuiGraphics.Drawn> render(BufferedImage image) {
        GuiGraphics graphics = new GuiGraphics(minecraft, image);
        if (minecraft.level != null) {
            // The world is a flat fill colour rather than rendered terrain, and the HUD is only
            // what RenderGuiEvent.Post listeners draw, with none of Minecraft's own HUD layers.
            graphics.fill(0, 0, guiWidth(), guiHeight(), minecraft.level.dimension() == Level.NETHER ? 0xFF5A1E14 : 0xFF78A7FF);
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        } else {
            graphics.fill(0, 0, guiWidth(), guiHeight(), 0xFF1E1E1E);
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            // The partial tick is always 0 here, while Minecraft passes the fraction of the
            // current tick that has elapsed.
            screen.render(graphics, mouseX, mouseY, 0.0F);
            // Only the Post render event is posted for the screen, whereas NeoForge also posts
            // ScreenEvent.Render.Pre before the screen draws.
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, 0.0F));
        }
        return graphics.drawn();
    }

    private int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    private int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }
}
