/*
 * Tests the CosmoRedstone plug-in end to end. Before each test the org.bukkit Server loads it into
 * a new temporary folder. The test then fires events, dispatches command lines and sets the
 * world's tick, and checks cancel flags, replies and the saved config.yml. The helpers share one
 * server, reply list and admin flag, so flipping admin or editing the file changes every later
 * call in that test.
 */
package ru.valtedor.redstone;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.block.*;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

// Drives the plug-in as the stand-in server loads it: events, console lines and the world's clock
class CosmoRedstonePluginTest {
    /**
     * The first test points this at a subfolder so that the next load() finds a config already
     * there.
     */
    @TempDir Path dir;
    Server server = new Server();
    List<String> said = new ArrayList<>();
    /**
     * hasPermission answers every permission with this value; the permission test sets it false.
     */
    boolean admin = true;
    CommandSender sender = new CommandSender() {
        public boolean hasPermission(String permission) { return admin; }
        public void sendMessage(String message) { said.add(message); }
    };

    /**
     * The plug-in is enabled fresh for each test, writing the default config.yml into the new,
     * empty folder.
     */
    @BeforeEach
    void load() throws Exception { server.load(dir.toFile()); }

    <E extends Event> E fire(E event) {
        // The same event comes back after all handlers have run, so callers read what the plug-in
        // left on it.
        server.getPluginManager().callEvent(event);
        return event;
    }

    String run(String line) {
        said.clear();
        server.dispatch(sender, line);
        return String.join("\n", said);
    }

    String edit(String yaml) throws Exception {
        // Overwrites the whole file, so any key left out is absent, then reloads and returns the
        // reply.
        Files.writeString(dir.resolve("config.yml"), yaml);
        return run("redstone reload");
    }

    String config() throws Exception { return Files.readString(dir.resolve("config.yml")); }

    /**
     * A trailing space leaves an empty last word to complete: "redstone set " passes the arguments
     * "set" and "".
     */
    List<String> tab(String line) { return server.tabComplete(sender, line); }

    void time(long tick) { server.getWorld().setFullTime(tick); }

    Block block(int x, int z, Material type) {
        // Every block sits at y 64, so x and z alone pick the chunk by >> 4: (-1, -1) lies in
        // chunk (-1, -1), and (0, -1) lies in chunk (0, -1).
        Block block = server.getWorld().getBlockAt(x, 64, z);
        // Setting the type again makes a new state, so a repeat call for a hopper gives a new,
        // empty inventory at the same place.
        block.setType(type);
        return block;
    }

    Inventory inventory(Block block) { return ((Container) block.getState()).getInventory(); }

    // Each returns whether the plug-in cancelled the event
    boolean move(Block hopper) { return fire(new InventoryMoveItemEvent(inventory(hopper))).isCancelled(); }

    boolean push(int blocks, Material type) {
        // One block at (0, 9) is repeated, so only the count and the type vary.
        return fire(new BlockPistonExtendEvent(Collections.nCopies(blocks, block(0, 9, type)))).isCancelled();
    }

    boolean dispense(Material item) { return fire(new BlockDispenseEvent(new ItemStack(item))).isCancelled(); }

    // The current that the last of these updates from 0 to 15 is left with
    int redstone(Block block, int updates) {
        int current = 0;
        // Each event asks to go from 0 to 15; a result of 0 means the plug-in held the old
        // current.
        for (int i = 0; i < updates; i++) current = fire(new BlockRedstoneEvent(block, 0, 15)).getNewCurrent();
        return current;
    }

    @Test
    void enableWritesTheDefaultsAndKeepsAnExistingConfig() throws Exception {
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), config());
        dir = Files.createDirectory(dir.resolve("kept"));
        Files.writeString(dir.resolve("config.yml"), "pistons:\n  max-push-blocks: 3\n");
        server = new Server();
        load();
        assertTrue(run("redstone").contains("Piston max push: §f3 blocks"));
        assertEquals("pistons:\n  max-push-blocks: 3\n", config());
    }

    @Test
    void redstonePastOneAndAHalfTimesTheLimitKeepsItsOldCurrent() {
        Block wire = block(0, 0, STONE);
        // With the default limit of 180, 1.5 × 180 = 270 updates keep 15 (180, then 90 more), and
        // the 271st is held at 0.
        assertEquals(15, redstone(wire, 180));
        assertEquals(15, redstone(wire, 90));
        assertEquals(0, redstone(wire, 1));
    }

    @Test
    void redstoneCountsChunksApartObserversByTheirOptionAndEachWindowAnew() throws Exception {
        assertEquals(0, redstone(block(0, -1, STONE), 271));
        // Chunks are counted apart: after chunk (0, -1) is held, chunk (-1, -1) still passes, and
        // so does chunk (0, -1) of another World (-16 >> 4 = -1).
        assertEquals(15, redstone(block(-1, -1, STONE), 1));
        assertEquals(15, redstone(new World().getBlockAt(0, 64, -16), 1));
        // With the observer option at its default, an observer in chunk (1, 0) is held at update
        // 181, the limit itself, not at 271.
        assertEquals(15, redstone(block(16, 0, OBSERVER), 180));
        assertEquals(0, redstone(block(16, 0, OBSERVER), 1));
        edit("redstone:\n  throttle-observers-on-overload: false\n");
        assertEquals(15, redstone(block(32, 0, OBSERVER), 270));
        assertEquals(0, redstone(block(32, 0, OBSERVER), 1));
        // After a second's wait chunk (0, -1) passes 270 updates again, so its count restarts in a
        // new window.
        Thread.sleep(1000);
        assertEquals(15, redstone(block(0, -1, STONE), 270));
        assertEquals(0, redstone(block(0, -1, STONE), 1));
    }

    @Test
    void anEmptyHopperSleepsForTheSleepTicks() {
        run("redstone set sleep 20");
        Block hopper = block(0, 0, HOPPER);
        // The first move from an empty hopper goes through and starts a 20-tick sleep at tick 0:
        // tick 19 is turned away, and tick 20 passes.
        assertFalse(move(hopper));
        time(19);
        assertTrue(move(hopper));
        time(20);
        assertFalse(move(hopper));
    }

    @Test
    void onlyAPickupThatGoesThroughWakesAHopper() {
        Block hopper = block(0, 0, HOPPER);
        move(hopper);
        InventoryPickupItemEvent cancelled = new InventoryPickupItemEvent(inventory(hopper));
        // This pickup is cancelled before the plug-in sees it, so the hopper must stay asleep.
        cancelled.setCancelled(true);
        fire(cancelled);
        assertTrue(move(hopper));
        fire(new InventoryPickupItemEvent(inventory(hopper)));
        assertFalse(move(hopper));
    }

    @Test
    void hoppersSleepApartOnlyWhenEmptyUnderNoContainerOrForACooldownAboveEight() throws Exception {
        move(block(-1, -1, HOPPER));
        assertFalse(move(block(-2, -1, HOPPER)));
        // A new hopper state at (-1, -1) is still turned away, so the sleep follows the position,
        // not the inventory.
        assertTrue(move(block(-1, -1, HOPPER)));
        Block full = block(0, 0, HOPPER), underChest = block(1, 0, HOPPER);
        inventory(full).addItem(new ItemStack(STONE));
        underChest.getRelative(BlockFace.UP).setType(CHEST);
        // A chest, a non-empty hopper and a hopper under a chest each pass a second move, so none
        // of them sleeps.
        for (Block source : List.of(block(3, 0, CHEST), full, underChest)) {
            move(source);
            assertFalse(move(source));
        }
        run("redstone set hopper 12");
        move(full);
        // With a cooldown of 12, even the non-empty hopper moved at tick 0 is turned away at tick
        // 3 and passes at tick 4.
        time(3);
        assertTrue(move(full));
        time(4);
        assertFalse(move(full));
        edit("hoppers:\n  optimize-empty-checks: false\n  transfer-cooldown-ticks: 12\n");
        move(block(4, 0, HOPPER));
        assertFalse(move(block(4, 0, HOPPER)));
    }

    @Test
    void aPushOverTheLimitOrOfFiveSlimeOrHoneyBlocksWhenLimitedIsCancelled() {
        assertFalse(push(12, STONE));
        assertTrue(push(13, STONE));
        assertFalse(push(5, SLIME_BLOCK));
        run("redstone set slime true");
        // With the option on, five slime or honey blocks are cancelled while four pass.
        assertTrue(push(5, SLIME_BLOCK));
        assertTrue(push(5, HONEY_BLOCK));
        assertFalse(push(4, HONEY_BLOCK));
    }

    @Test
    void emptyDispensesAreSkippedWhileTheOptionIsOn() throws Exception {
        assertTrue(dispense(AIR));
        assertFalse(dispense(STONE));
        edit("dispensers:\n  skip-empty-triggers: false\n");
        assertFalse(dispense(AIR));
    }

    @Test
    void statsShowTheSettingsAndSleepingHoppers() {
        move(block(0, 0, HOPPER));
        String stats = run("redstone");
        // The defaults are a redstone limit of 180, sleep of 40 ticks, cooldown of 8 and push of
        // 12; each § starts a colour code.
        assertTrue(stats.contains("(limit: 180)") && stats.contains("hoppers: §a1 §8(sleep: 40 ticks)")
                && stats.contains("cooldown: §f8 ticks | §7Piston max push: §f12 blocks"), stats);
    }

    @Test
    void setSavesAndAppliesAtOnce() throws Exception {
        assertTrue(push(20, STONE));
        assertTrue(run("redstone set piston 20").endsWith("piston §fset to §a20 §fand saved!"));
        assertTrue(config().contains("max-push-blocks: 20"));
        assertFalse(push(20, STONE));
    }

    @Test
    void setRaisesFloorsAndRefusesBadInput() throws Exception {
        // Each value is its own command and later ones win. Low values are raised: limit 5 to 10,
        // hopper 3 to 8, sleep -5 to 0, piston 0 to 1.
        for (String line : List.of("limit 5", "hopper 20", "hopper 3", "sleep -5", "piston 0")) run("redstone set " + line);
        String stats = run("redstone");
        assertTrue(stats.contains("(limit: 10)") && stats.contains("(sleep: 0 ticks)")
                && stats.contains("§f8 ticks | §7Piston max push: §f1 blocks"), stats);
        run("redstone set slime TRUE");
        assertTrue(config().contains("limit-slime-honey-machines: true"));
        // "TRUE" reads as true, while "yes" is saved as false.
        run("redstone set slime yes");
        assertTrue(config().contains("limit-slime-honey-machines: false"));
        assertEquals("§cUnknown parameter! Use: §elimit, hopper, sleep, piston, slime", run("redstone set speed 1"));
        String before = config();
        assertEquals("§cError: please provide a valid number!", run("redstone set limit many"));
        assertEquals(before, config());
        assertTrue(run("redstone set limit").contains("Mechanism Stats"));
    }

    @Test
    void reloadAppliesHandEditsAndWakesHoppers() throws Exception {
        move(block(0, 0, HOPPER));
        assertEquals("§c§l[CosmoRedstone] §fConfiguration reloaded from config.yml!", edit("pistons:\n  max-push-blocks: 2\n"));
        assertTrue(push(3, STONE));
        // The reload woke the hopper put to sleep above.
        assertFalse(move(block(0, 0, HOPPER)));
    }

    @Test
    void sendersWithoutPermissionGetNothingAndChangeNothing() throws Exception {
        move(block(0, 0, HOPPER));
        admin = false;
        assertEquals("", run("redstone set piston 20"));
        // The file is rewritten but not reloaded, so the push limit stays 12 below.
        assertEquals("", edit("pistons:\n  max-push-blocks: 2\n"));
        assertFalse(push(12, STONE));
        assertTrue(push(13, STONE));
        assertTrue(move(block(0, 0, HOPPER)));
        assertEquals(List.of(), tab("redstone "));
    }

    @Test
    void tabCompletesEachWord() {
        assertEquals(List.of("set", "reload"), tab("redstone "));
        assertEquals(List.of("limit", "hopper", "sleep", "piston", "slime"), tab("redstone set "));
        assertEquals(List.of(), tab("redstone reload "));
        assertEquals(List.of("120", "180", "250"), tab("redstone set limit "));
        assertEquals(List.of(), tab("redstone set speed "));
        assertEquals(List.of(), tab("redstone set limit 1 "));
    }
}
