/*
 * Throttles redstone, hopper, piston and dispenser activity on a Bukkit server by cancelling or
 * altering block events. Redstone updates are counted per chunk in one-second windows, and the
 * current is clamped once a chunk passes its limit. Hoppers get a "sleep until" world tick, keyed
 * by world and position, that cancels their moves until it passes. The redstone command and tab
 * completion edit the config, reload every setting and clear the sleep map so new timings apply at
 * once.
 */
package ru.valtedor.redstone;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Hopper;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class CosmoRedstonePlugin extends JavaPlugin implements Listener, TabCompleter {

    /**
     * Redstone update count per world chunk for the current one-second window; the whole map is
     * cleared when the window rolls over.
     */
    private final Map<List<Object>, Integer> chunkUpdates = new ConcurrentHashMap<>();
    /**
     * World and block key to the full-time tick before which item moves out of that hopper are
     * cancelled. Entries are removed only by a pickup into that hopper or by the reload and set
     * commands.
     */
    private final Map<List<Object>, Long> hopperSleepUntil = new ConcurrentHashMap<>();

    /**
     * Start of the current counting window in wall-clock milliseconds, not ticks.
     */
    private volatile long lastResetTime = System.currentTimeMillis();

    // Config options
    private int maxUpdatesPerSecond;
    private int maxPistonPushBlocks;
    private boolean blockObserversInLagChunks;
    private boolean limitSlimeHoney;
    private boolean optimizeEmptyHoppers;
    private int emptyHopperSleepTicks;
    private int hopperCooldownTicks;
    private boolean cancelEmptyDispensers;

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists, so loadSettings below always has a file
        // to read.
        saveDefaultConfig();
        loadSettings();

        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null when the command is not declared, so the tab completer is
        // attached only if it exists.
        if (getCommand("redstone") != null) {
            getCommand("redstone").setTabCompleter(this);
        }

        getLogger().info("CosmoRedstone v1.1.1 (Paper/Folia Ready) enabled!");
    }

    public void loadSettings() {
        // Rereads the file from disk first, so hand edits and values just saved by the set command
        // take effect; each getter falls back to the shown default when a key is absent.
        reloadConfig();
        maxUpdatesPerSecond = getConfig().getInt("redstone.max-updates-per-chunk-per-second", 180);
        blockObserversInLagChunks = getConfig().getBoolean("redstone.throttle-observers-on-overload", true);

        maxPistonPushBlocks = getConfig().getInt("pistons.max-push-blocks", 12);
        limitSlimeHoney = getConfig().getBoolean("pistons.limit-slime-honey-machines", false);

        optimizeEmptyHoppers = getConfig().getBoolean("hoppers.optimize-empty-checks", true);
        emptyHopperSleepTicks = getConfig().getInt("hoppers.empty-sleep-ticks", 40);
        hopperCooldownTicks = getConfig().getInt("hoppers.transfer-cooldown-ticks", 8);

        cancelEmptyDispensers = getConfig().getBoolean("dispensers.skip-empty-triggers", true);
    }

    // Packs chunk coordinates into a single long key
    private long getChunkKey(Chunk chunk) {
        // X fills the high 32 bits and Z the low 32; the mask stops a negative Z from
        // sign-extending over X. For example, chunk (-1, 3) gives 0xFFFFFFFF00000003.
        return ((long) chunk.getX() << 32) | ((long) chunk.getZ() & 0xFFFFFFFFL);
    }

    // Keys a block by its world and its coordinates in one long (26 bits X, 26 bits Z, 12 bits Y)
    private List<Object> getBlockKey(Block block) {
        // Only the low 26 bits of X and Z and the low 12 of Y are kept, so negative values wrap
        // into these fields. For example, block (1, 64, 2) packs to (1<<38)|(2<<12)|64.
        return List.of(block.getWorld().getUID(), ((long) (block.getX() & 0x03FFFFFF) << 38) |
               ((long) (block.getZ() & 0x03FFFFFF) << 12) |
               ((long) (block.getY() & 0xFFF)));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRedstone(BlockRedstoneEvent event) {
        long now = System.currentTimeMillis();
        // A fixed window: all chunk counts reset together once a second has passed since the last
        // reset, not one second per chunk.
        if (now - lastResetTime >= 1000) {
            chunkUpdates.clear();
            lastResetTime = now;
        }

        List<Object> key = List.of(event.getBlock().getWorld().getUID(), getChunkKey(event.getBlock().getChunk()));
        // merge returns the count including this update.
        int count = chunkUpdates.merge(key, 1, Integer::sum);

        // With the default 180, updates 181 to 270 only change observers, zeroing their output
        // when the option is on. Past 270 (180 * 1.5), other blocks keep their old current, so
        // their state is frozen. When the observer option is on, observers are only ever zeroed
        // and never take the freeze branch.
        if (count > maxUpdatesPerSecond) {
            if (blockObserversInLagChunks && event.getBlock().getType() == Material.OBSERVER) {
                event.setNewCurrent(0);
            } else if (count > maxUpdatesPerSecond * 1.5) {
                event.setNewCurrent(event.getOldCurrent());
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHopperMove(InventoryMoveItemEvent event) {
        // Only moves whose source is a hopper block are managed; other containers pass untouched.
        if (!(event.getSource().getHolder() instanceof Hopper hopper)) return;

        Block block = hopper.getBlock();
        List<Object> blockKey = getBlockKey(block);
        // Uses the world's full time in ticks, so sleep deadlines stay in step with the server's
        // tick rate.
        long currentTick = block.getWorld().getFullTime();

        if (optimizeEmptyHoppers) {
            Long wakeTick = hopperSleepUntil.get(blockKey);
            // A hopper still before its wake tick has this move cancelled and gets no new
            // deadline.
            if (wakeTick != null && currentTick < wakeTick) {
                event.setCancelled(true);
                return;
            }
        }

        // Cooldowns of 8 or less add nothing; a value of 12 puts the wake tick 4 ticks ahead of
        // the current tick.
        if (hopperCooldownTicks > 8) {
            hopperSleepUntil.put(blockKey, currentTick + (hopperCooldownTicks - 8));
        }

        // An empty hopper with no container above it sleeps for the empty-sleep period. This
        // overwrites any cooldown deadline set just above.
        if (optimizeEmptyHoppers && event.getSource().isEmpty()) {
            Block above = block.getRelative(BlockFace.UP);
            if (!(above.getState() instanceof Container)) {
                hopperSleepUntil.put(blockKey, currentTick + emptyHopperSleepTicks);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHopperPickup(InventoryPickupItemEvent event) {
        // Runs at MONITOR and skips cancelled pickups, so only a pickup that went through wakes
        // the hopper early.
        if (event.getInventory().getHolder() instanceof Hopper hopper) {
            hopperSleepUntil.remove(getBlockKey(hopper.getBlock()));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // The count includes every block the piston would move; one more than the limit cancels
        // the whole push.
        if (event.getBlocks().size() > maxPistonPushBlocks) {
            event.setCancelled(true);
            return;
        }

        if (limitSlimeHoney) {
            int stickyCount = 0;
            for (Block b : event.getBlocks()) {
                if (b.getType() == Material.SLIME_BLOCK || b.getType() == Material.HONEY_BLOCK) {
                    stickyCount++;
                }
            }
            // More than four slime or honey blocks in a single push cancels it, whatever the total
            // size.
            if (stickyCount > 4) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        // Cancels only when the event's item is AIR.
        if (cancelEmptyDispensers && event.getItem().getType() == Material.AIR) {
            event.setCancelled(true);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!cmd.getName().equalsIgnoreCase("redstone")) return false;
        // Callers without permission get no reply; returning true keeps the usage text from
        // showing.
        if (!sender.hasPermission("cosmoredstone.admin")) return true;

        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            loadSettings();
            hopperSleepUntil.clear();
            sender.sendMessage("§c§l[CosmoRedstone] §fConfiguration reloaded from config.yml!");
            return true;
        }

        if (args.length >= 3 && args[0].equalsIgnoreCase("set")) {
            String param = args[1].toLowerCase();
            String val = args[2];
            try {
                switch (param) {
                    case "limit" -> {
                        // Each numeric setting is raised to a floor: a limit of 5 is stored as 10,
                        // a hopper cooldown as at least 8, a sleep as at least 0, and a push limit
                        // as at least 1.
                        int num = Math.max(10, Integer.parseInt(val));
                        getConfig().set("redstone.max-updates-per-chunk-per-second", num);
                        val = String.valueOf(num);
                    }
                    case "hopper" -> {
                        int num = Math.max(8, Integer.parseInt(val));
                        getConfig().set("hoppers.transfer-cooldown-ticks", num);
                        val = String.valueOf(num);
                    }
                    case "sleep" -> {
                        int num = Math.max(0, Integer.parseInt(val));
                        getConfig().set("hoppers.empty-sleep-ticks", num);
                        val = String.valueOf(num);
                    }
                    case "piston" -> {
                        int num = Math.max(1, Integer.parseInt(val));
                        getConfig().set("pistons.max-push-blocks", num);
                        val = String.valueOf(num);
                    }
                    case "slime" -> {
                        // parseBoolean never throws; any text other than "true" in any case stores
                        // false.
                        boolean bool = Boolean.parseBoolean(val);
                        getConfig().set("pistons.limit-slime-honey-machines", bool);
                        val = String.valueOf(bool);
                    }
                    default -> {
                        sender.sendMessage("§cUnknown parameter! Use: §elimit, hopper, sleep, piston, slime");
                        return true;
                    }
                }
                // Saving must come before loadSettings, since its reloadConfig rereads the file
                // and would otherwise drop the value just set.
                saveConfig();
                loadSettings();
                // Clearing the sleep map wakes all hoppers, so deadlines from the old timings
                // don't linger.
                hopperSleepUntil.clear();
                sender.sendMessage("§c§l[CosmoRedstone] §fParameter §e" + param + " §fset to §a" + val + " §fand saved!");
            } catch (NumberFormatException e) {
                sender.sendMessage("§cError: please provide a valid number!");
            }
            return true;
        }

        sender.sendMessage("§c§l[CosmoRedstone v1.1.1] §fMechanism Stats & Limits:");
        // The size is the number of chunks with updates in the current window, not a total of
        // updates.
        sender.sendMessage("§7• Active redstone chunks/sec: §e" + chunkUpdates.size() + " §8(limit: " + maxUpdatesPerSecond + ")");
        sender.sendMessage("§7• Sleeping empty hoppers: §a" + hopperSleepUntil.size() + " §8(sleep: " + emptyHopperSleepTicks + " ticks)");
        sender.sendMessage("§7• Hopper cooldown: §f" + hopperCooldownTicks + " ticks | §7Piston max push: §f" + maxPistonPushBlocks + " blocks");
        sender.sendMessage("§7Configure: §f/redstone set <limit|hopper|sleep|piston|slime> <value>");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        if (!sender.hasPermission("cosmoredstone.admin")) return Collections.emptyList();
        // The first argument gets "set" and "reload"; the second and third are suggested only
        // after "set".
        if (args.length == 1) return List.of("set", "reload");
        if (args.length == 2 && args[0].equalsIgnoreCase("set")) return List.of("limit", "hopper", "sleep", "piston", "slime");
        if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
            // Offers sample values per parameter; typed values are not limited to these.
            return switch (args[1].toLowerCase()) {
                case "limit" -> List.of("120", "180", "250");
                case "hopper" -> List.of("8", "12", "16", "20");
                case "sleep" -> List.of("20", "40", "60");
                case "piston" -> List.of("12", "16", "24");
                case "slime" -> List.of("true", "false");
                default -> Collections.emptyList();
            };
        }
        return Collections.emptyList();
    }
}
