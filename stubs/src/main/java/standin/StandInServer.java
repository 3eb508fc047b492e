/*
 * Stand-in for a Minecraft server, which can't be had here. It loads a plug-in as a server does (plugin.yml, its
 * main class, the data folder plugins/<name>/), ticks the scheduler and takes console lines:
 * join NAME [PERMISSION...], quit NAME, NAME: COMMAND, stop, or any other line as the console's command.
 * Messages print as [NAME] text, commands no plug-in owns as run: COMMAND.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File root;
    private final boolean placeholderApi;
    private final PrintStream out;
    private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final ConsoleCommandSender console = new Console();
    private JavaPlugin plugin;
    private long currentTick;

    public StandInServer(File root, boolean placeholderApi, PrintStream out) {
        this.root = root;
        this.placeholderApi = placeholderApi;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Usage: java -jar server.jar PLUGIN.jar [--no-placeholderapi], in the folder that gets plugins/. */
    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        StandInServer server = new StandInServer(new File("."), !options.contains("--no-placeholderapi"), System.out);
        URL jar = new File(args[0]).toURI().toURL();
        server.load(new URLClassLoader(new URL[] {jar}, StandInServer.class.getClassLoader()));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        while (true) {
            try {
                for (String line; (line = lines.poll()) != null; ) {
                    if (!server.console(line)) return;
                }
                server.tick(1);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            Thread.sleep(50);
        }
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException {
        PluginDescriptionFile description = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
        String name = description.getName();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + name), logger);
        plugin.onEnable();
        return plugin;
    }

    /** Runs one console line; false after stop, which disables the plug-in. */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+");
        int colon = line.indexOf(": ");
        if (words[0].isEmpty()) return true;
        if (words[0].equals("stop")) {
            // Only onDisable runs, and tasks and listeners stay registered, whereas a server
            // cancels the plug-in's tasks and unregisters its listeners when disabling it.
            plugin.onDisable();
            return false;
        } else if (words[0].equals("join")) {
            OnlinePlayer player = new OnlinePlayer(words[1], new HashSet<>(Arrays.asList(words).subList(2, words.length)));
            players.put(player.getName(), player);
            fire(new PlayerJoinEvent(player));
        } else if (words[0].equals("quit")) {
            players.remove(words[1]);
        } else if (colon > 0 && players.containsKey(line.substring(0, colon))) {
            dispatchCommand(players.get(line.substring(0, colon)), line.substring(colon + 2));
        } else {
            dispatchCommand(console, line);
        }
        return true;
    }

    /** Moves time on by this many ticks (20 a second), running the tasks that fall due. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.due > currentTick || !tasks.contains(task)) continue;
                if (task.period > 0) task.due += task.period;
                else tasks.remove(task);
                task.runnable.run();
            }
        }
    }

    private void fire(Object event) {
        for (Listener listener : new ArrayList<>(listeners)) {
            // Only public methods are scanned, while Bukkit also finds handlers that the
            // listener's own class declares non-public.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = plugin.getCommand(words[0].toLowerCase());
        // A command that the plug-in's plugin.yml does not name is only printed and gives false; a
        // server would actually run it.
        if (command == null) {
            out.println("run: " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        // True only for PlaceholderAPI with the flag set; even the loaded plug-in's own name gives
        // false, whereas a server reports each enabled plug-in.
        return placeholderApi && name.equals("PlaceholderAPI");
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        listeners.add(listener);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable runnable, long delay, long period) {
        // A period of 0 or less runs the task once here; the Bukkit scheduler repeats a task with
        // a period of 0 every tick.
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable runnable, long delay) {
        return runTaskTimer(owner, runnable, delay, 0);
    }

    private class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }

    private class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            out.println("[" + getName() + "] " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "console";
        }
    }

    private class OnlinePlayer implements Player {
        private final String name;
        private final Set<String> permissions;

        OnlinePlayer(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only names listed on join count here; a server also takes into account op status and
            // permissions that default to true in plugin.yml.
            return permissions.contains(permission);
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
