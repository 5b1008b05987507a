/*
 * Builds a 54-slot chest screen that charts an item's recent average sale price as seven columns
 * of coloured glass panes. open reads daily rows and the all-time high and low from plugin storage
 * on an async task. When AuctionHouseHook is available, it merges that hook's data in. It then
 * groups the rows into seven columns and hands the arrays to renderGui on the player's entity
 * task. The range mode (0, 1 or 2 for 7, 14 or 30 days) and the source item are stored on a
 * PriceHistoryGuiHolder, so refresh can rebuild the screen. The public slot constants and getters
 * expose the bottom-row controls.
 */
package com.solneren.gui.shop;

import com.solneren.SolneRenPlugin;
import com.solneren.config.Messages;
import com.solneren.hook.AuctionHouseHook;
import com.solneren.util.MoneyUtil;
import com.solneren.util.PriceHistoryUtil;
import com.solneren.util.SchedulerUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

public final class PriceHistoryGui {

    private PriceHistoryGui() {}

    /**
     * Seven chart columns fill inventory columns 1 to 7, leaving columns 0 and 8 for the axis
     * labels.
     */
    private static final int COLUMNS = 7;
    /**
     * Bars use rows 0 to 3; row 4 holds the date labels and row 5 the controls.
     */
    private static final int CHART_ROWS = 4;
    /**
     * A change between neighbouring columns must exceed 5 percent, up or down, to count as a
     * trend; exactly 5 percent is still stable.
     */
    private static final double STABLE_THRESHOLD = 0.05;

    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter SHORT_DATE_FMT = DateTimeFormatter.ofPattern("MMM d");

    // Control item slots (bottom row)
    public static final int SLOT_BACK = 45;
    public static final int SLOT_7D = 46;
    public static final int SLOT_14D = 47;
    public static final int SLOT_30D = 48;
    private static final int SLOT_INFO = 49;
    public static final int SLOT_CLOSE = 53;

    /**
     * Opens the 7-day view.
     */
    public static void open(Player player, SolneRenPlugin plugin, ItemStack item) {
        open(player, plugin, item, 0);
    }

    /**
     * Any rangeMode other than 1 or 2 falls to the 7-day default. These switches must stay in step
     * with the ones in renderGui and PriceHistoryGuiHolder. For example, 14 days at 2 days per
     * column spans all seven columns, while 30 days at 4 per column spans 28 days.
     */
    public static void open(Player player, SolneRenPlugin plugin, ItemStack item, int rangeMode) {
        String itemKey = PriceHistoryUtil.keyFromItem(item);
        String displayName = PriceHistoryUtil.getDisplayName(item);
        int totalDays = switch (rangeMode) {
            case 1 -> 14;
            case 2 -> 30;
            default -> 7;
        };
        int daysPerCol = switch (rangeMode) {
            case 1 -> 2;
            case 2 -> 4;
            default -> 1;
        };

        // Storage and hook queries run off the main thread; nothing touches an inventory until the
        // runOnEntity task below.
        SchedulerUtil.runAsync(plugin, () -> {
            // The bucketing loop reads each row as [epoch day, price in hundredths, sales count].
            List<long[]> esRows = plugin.getStorage().getDailyAveragePrices(itemKey, totalDays);
            double esAth = plugin.getStorage().getAllTimeHigh(itemKey);
            double esAtl = plugin.getStorage().getAllTimeLow(itemKey);

            // Merge auction house data when the hook is present
            List<long[]> dailyRows;
            double ath;
            double atl;
            if (AuctionHouseHook.isAvailable()) {
                List<long[]> ahRows = AuctionHouseHook.getDailyAveragePrices(itemKey, totalDays);
                double ahAth = AuctionHouseHook.getAllTimeHigh(itemKey);
                double ahAtl = AuctionHouseHook.getAllTimeLow(itemKey);
                // The storage rows are copied so addAll only changes the new list. A day present
                // in both sources becomes two rows, and both count toward that column's average.
                dailyRows = new ArrayList<>(esRows);
                dailyRows.addAll(ahRows);
                ath = Math.max(esAth, ahAth);
                // Lowest of both when both are known, otherwise whichever one is set
                atl = esAtl > 0 && ahAtl > 0 ? Math.min(esAtl, ahAtl) : Math.max(esAtl, ahAtl);
            } else {
                dailyRows = esRows;
                ath = esAth;
                atl = esAtl;
            }

            // Days since the Unix epoch in UTC, the same unit as row[0] and as
            // LocalDate.ofEpochDay in renderGui.
            long today = System.currentTimeMillis() / 86_400_000L;
            double[] colPrices = new double[COLUMNS];
            long[] colSales = new long[COLUMNS];
            int[] colDayCounts = new int[COLUMNS];

            for (long[] row : dailyRows) {
                // The newest day lands in the rightmost column: daysAgo 0 gives col 6. With 2 days
                // per column, daysAgo 5 gives colFromRight 2 and col 4. With 4 per column, daysAgo
                // 28 or 29 gives colFromRight 7 and col -1, which the check below skips.
                int daysAgo = (int) (today - row[0]);
                // Rows dated after today or older than the range are dropped.
                if (daysAgo < 0 || daysAgo >= totalDays) continue;
                int colFromRight = daysAgo / daysPerCol;
                int col = COLUMNS - 1 - colFromRight;
                if (col < 0 || col >= COLUMNS) continue;
                // Prices are summed in currency units and divided by the row count below. A
                // column's price is therefore the mean of its daily averages, not weighted by
                // sales.
                colPrices[col] += row[1] / 100.0;
                colSales[col] += row[2];
                colDayCounts[col]++;
            }

            for (int c = 0; c < COLUMNS; c++) {
                // Columns with no rows stay at 0, which all later code treats as no data.
                if (colDayCounts[c] > 0) colPrices[c] /= colDayCounts[c];
            }

            double sum = 0;
            int count = 0;
            for (double p : colPrices) {
                if (p > 0) { sum += p; count++; }
            }
            // Only non-empty columns count, so columns of 10, 0 and 20 average to 15.
            double avgPrice = count > 0 ? sum / count : 0;

            SchedulerUtil.runOnEntity(plugin, player, () -> {
                // The player may have logged off while the async queries ran.
                if (!player.isOnline()) return;
                // The clone gives the holder and the info item their own stack rather than the
                // caller's.
                renderGui(player, plugin, item.getType(), itemKey, displayName, item.clone(),
                        colPrices, colSales, today, totalDays, daysPerCol, ath, atl, avgPrice, rangeMode);
            });
        });
    }

    /**
     * Builds a fresh inventory and reruns the queries, using the holder's stored item and range.
     */
    public static void refresh(Player player, SolneRenPlugin plugin, PriceHistoryGuiHolder holder) {
        open(player, plugin, holder.getOriginalItem(), holder.getRangeMode());
    }

    private static void renderGui(Player player, SolneRenPlugin plugin, Material material,
                                   String itemKey, String displayName, ItemStack originalItem,
                                   double[] colPrices, long[] colSales, long todayBucket,
                                   int totalDays, int daysPerCol,
                                   double ath, double atl, double avgPrice, int rangeMode) {
        String rangeLabel = switch (rangeMode) {
            case 1 -> "14 Days";
            case 2 -> "30 Days";
            default -> "7 Days";
        };

        // The holder must exist before createInventory and receives the inventory afterwards, so
        // the two reference each other.
        PriceHistoryGuiHolder holder = new PriceHistoryGuiHolder(material, itemKey, displayName, originalItem);
        holder.setRangeMode(rangeMode);
        // Names longer than 32 characters keep their first 29 plus "...", which is again 32.
        String truncName = displayName.length() > 32 ? displayName.substring(0, 29) + "..." : displayName;
        String title = Messages.get("price-history-title", "{item}", truncName);
        Inventory inv = Bukkit.createInventory(holder, 54, title);
        holder.setInventory(inv);

        // Fill entire inventory with black glass background layer
        ItemStack filler = makeItem(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        // Every slot starts black; later writes replace cells, so empty chart cells stay black.
        for (int i = 0; i < 54; i++) inv.setItem(i, filler);

        // Find price range for normalization
        double minPrice = Double.MAX_VALUE, maxPrice = 0;
        // peakCol is the first column with the strictly highest price, so on a tie the older
        // column wins.
        int peakCol = -1;
        for (int i = 0; i < colPrices.length; i++) {
            double p = colPrices[i];
            if (p > 0) {
                if (p < minPrice) minPrice = p;
                if (p > maxPrice) { maxPrice = p; peakCol = i; }
            }
        }
        // The labels use the real high and low taken before the range adjustments below; with no
        // data both show 0.
        double displayHigh = maxPrice;
        double displayLow = minPrice == Double.MAX_VALUE ? 0 : minPrice;
        // With no data, a range of 0 to 1 keeps the normalization below from dividing by zero.
        if (maxPrice == 0) { minPrice = 0; maxPrice = 1; }
        // When every non-empty column has the same price, min becomes half of max. Each bar then
        // normalizes to 1 and fills all four rows, e.g. 8 gives a range of 4 to 8.
        if (minPrice == maxPrice) minPrice = maxPrice * 0.5;

        // Corners of the date row
        inv.setItem(36, makeItem(Material.GRAY_STAINED_GLASS_PANE, " ", List.of()));
        inv.setItem(44, makeItem(Material.GRAY_STAINED_GLASS_PANE, " ", List.of()));

        String highLabel = Messages.get("price-history-high-label", "{price}", com.solneren.util.MoneyUtil.format(displayHigh));
        String avgLabel = Messages.get("price-history-avg-label", "{price}", com.solneren.util.MoneyUtil.format(avgPrice));
        String lowLabel = Messages.get("price-history-low-label", "{price}", com.solneren.util.MoneyUtil.format(displayLow));
        String highDesc = Messages.get("price-history-highest-desc");
        String avgDesc = Messages.get("price-history-average-desc");
        String lowDesc = Messages.get("price-history-lowest-desc");

        // Left axis labels (column 0, rows 0-3)
        inv.setItem(0,  makeItem(Material.GRAY_STAINED_GLASS_PANE, highLabel, List.of(highDesc)));
        // Both middle rows show the average, since four rows have no single middle row.
        inv.setItem(9,  makeItem(Material.GRAY_STAINED_GLASS_PANE, avgLabel, List.of(avgDesc)));
        inv.setItem(18, makeItem(Material.GRAY_STAINED_GLASS_PANE, avgLabel, List.of(avgDesc)));
        inv.setItem(27, makeItem(Material.GRAY_STAINED_GLASS_PANE, lowLabel, List.of(lowDesc)));

        // Right axis labels (column 8, rows 0-3)
        inv.setItem(8,  makeItem(Material.GRAY_STAINED_GLASS_PANE, highLabel, List.of(highDesc)));
        inv.setItem(17, makeItem(Material.GRAY_STAINED_GLASS_PANE, avgLabel, List.of(avgDesc)));
        inv.setItem(26, makeItem(Material.GRAY_STAINED_GLASS_PANE, avgLabel, List.of(avgDesc)));
        inv.setItem(35, makeItem(Material.GRAY_STAINED_GLASS_PANE, lowLabel, List.of(lowDesc)));

        // ── Date labels (row 4) ──
        String[] colDateLabels = new String[COLUMNS];
        String[] colDateFull = new String[COLUMNS];
        for (int col = 0; col < COLUMNS; col++) {
            // Column 6 is the newest. With 4 days per column, col 5 gives end 4 and start 7,
            // covering 7 down to 4 days ago.
            int daysAgoEnd = (COLUMNS - 1 - col) * daysPerCol;
            int daysAgoStart = daysAgoEnd + daysPerCol - 1;

            if (daysPerCol == 1) {
                LocalDate date = LocalDate.ofEpochDay(todayBucket - daysAgoEnd);
                colDateLabels[col] = "§7" + SHORT_DATE_FMT.format(date);
                colDateFull[col] = DATE_FMT.format(date);
            } else {
                LocalDate from = LocalDate.ofEpochDay(todayBucket - daysAgoStart);
                LocalDate to = LocalDate.ofEpochDay(todayBucket - daysAgoEnd);
                // The short label shows the start's month and day but only the end's day of month.
                // The full label drops the year by cutting the first five characters of
                // yyyy-MM-dd.
                colDateLabels[col] = "§7" + SHORT_DATE_FMT.format(from) + "-" + to.getDayOfMonth();
                colDateFull[col] = DATE_FMT.format(from).substring(5) + " → " + DATE_FMT.format(to).substring(5);
            }
            // Date panes go to slots 37 to 43, directly under chart columns 1 to 7.
            inv.setItem(37 + col, makeItem(Material.GRAY_STAINED_GLASS_PANE, colDateLabels[col], List.of()));
        }

        // ── Chart bars as colored glass panes ──
        // Each column is a bar of panes 1 cell wide; bars are colored by trend
        // Rows 0-3 in main area, row 4 for date labels

        int[] barHeights = new int[COLUMNS];
        // trend: 1=up(lime), 0=stable(yellow), -1=down(red)
        int[] trendDir = new int[COLUMNS];

        for (int col = 0; col < COLUMNS; col++) {
            double price = colPrices[col];
            long sales = colSales[col];

            String trend;
            // An empty column gets no trend. The first column, and any column after an empty one,
            // count as stable because there is no previous price to compare.
            if (price <= 0) { trendDir[col] = 0; trend = Messages.get("price-history-trend-none"); }
            else if (col == 0) { trendDir[col] = 0; trend = Messages.get("price-history-trend-stable"); }
            else {
                double prev = colPrices[col - 1];
                if (prev <= 0) { trendDir[col] = 0; trend = Messages.get("price-history-trend-stable"); }
                else {
                    // Previous 100 and price 106 give 0.06, shown as up "6.0"; a price of 96 gives
                    // -0.04, which stays stable.
                    double change = (price - prev) / prev;
                    if (change > STABLE_THRESHOLD) { trendDir[col] = 1; trend = Messages.get("price-history-trend-up", "{percent}", String.format("%.1f", change * 100)); }
                    else if (change < -STABLE_THRESHOLD) { trendDir[col] = -1; trend = Messages.get("price-history-trend-down", "{percent}", String.format("%.1f", Math.abs(change) * 100)); }
                    else { trendDir[col] = 0; trend = Messages.get("price-history-trend-stable"); }
                }
            }

            String dateStr = colDateFull[col];
            List<String> lore = new ArrayList<>();
            lore.add(Messages.get("price-history-date", "{date}", dateStr));
            if (price > 0) {
                lore.add(Messages.get("price-history-avg-price", "{price}", com.solneren.util.MoneyUtil.format(price)));
                lore.add(Messages.get("price-history-sales", "{sales}", String.valueOf(sales)));
            } else {
                lore.add(Messages.get("price-history-no-sales"));
            }
            lore.add("");
            lore.add(trend);

            String colName = price > 0 ? Messages.get("price-history-col-name", "{date}", dateStr, "{price}", com.solneren.util.MoneyUtil.format(price)) : Messages.get("price-history-no-data", "{date}", dateStr);

            if (price <= 0) continue; // leave as background (black pane already set)

            // Y-axis: map price to row (0=top bar row, 3=bottom bar row)
            double normalized = (price - minPrice) / (maxPrice - minPrice);
            int barRow = CHART_ROWS - 1 - (int) Math.round(normalized * (CHART_ROWS - 1));
            // Keeps the row within 0 to 3.
            barRow = Math.max(0, Math.min(CHART_ROWS - 1, barRow));

            // Bars grow from the bottom row up to the price row
            barHeights[col] = CHART_ROWS - barRow;

            // Choose glass pane color based on trend
            Material glassMat;
            if (trendDir[col] > 0) glassMat = Material.LIME_STAINED_GLASS_PANE;
            else if (trendDir[col] < 0) glassMat = Material.RED_STAINED_GLASS_PANE;
            else glassMat = Material.YELLOW_STAINED_GLASS_PANE;

            ItemStack barPane = makeItem(glassMat, colName, lore);

            // Fill from bar row to bottom (CHART_ROWS-1)
            for (int row = barRow; row < CHART_ROWS; row++) {
                // row * 9 + col + 1 places chart column c in inventory column c + 1, between the
                // axis labels.
                inv.setItem(row * 9 + (col + 1), barPane);
            }
        }

        // Enchant peak column bar to highlight the highest price
        if (peakCol >= 0 && barHeights[peakCol] > 0) {
            // Walks the peak bar from the bottom row upward. Each non-background pane gets
            // Unbreaking 1 with the level restriction ignored, and HIDE_ENCHANTS leaves only the
            // glint visible.
            for (int row = 0; row < barHeights[peakCol]; row++) {
                int slotRow = CHART_ROWS - 1 - row;
                int slot = slotRow * 9 + (peakCol + 1);
                ItemStack existing = inv.getItem(slot);
                if (existing != null && existing.getType() != Material.BLACK_STAINED_GLASS_PANE) {
                    existing.editMeta(m -> m.addEnchant(Enchantment.UNBREAKING, 1, true));
                    existing.editMeta(meta -> meta.addItemFlags(ItemFlag.HIDE_ENCHANTS));
                }
            }
        }

        // ── Info item (center control row) ──
        ItemStack infoItem = originalItem != null
            ? originalItem.clone()
            : new ItemStack(material.isItem() ? material : Material.NETHER_STAR);
        // Shows a single item regardless of the stack size passed in.
        infoItem.setAmount(1);
        List<String> infoLore = new ArrayList<>();
        infoLore.add(ath > 0 ? Messages.get("price-history-ath", "{price}", com.solneren.util.MoneyUtil.format(ath)) : Messages.get("price-history-no-ath"));
        infoLore.add(atl > 0 ? Messages.get("price-history-atl", "{price}", com.solneren.util.MoneyUtil.format(atl)) : Messages.get("price-history-no-atl"));
        // The range-average line is left out when no column had data.
        if (avgPrice > 0) {
            infoLore.add(Messages.get("price-history-day-avg", "{days}", String.valueOf(totalDays), "{price}", com.solneren.util.MoneyUtil.format(avgPrice)));
        }
        String overviewTitle = Messages.get("price-history-overview-title", "{item}", displayName);
        infoItem.editMeta(meta -> {
            meta.setDisplayName(overviewTitle);
            meta.setLore(infoLore);
        });
        inv.setItem(SLOT_INFO, infoItem);

        // ── Control buttons ──
        inv.setItem(SLOT_BACK, makeItem(Material.SPECTRAL_ARROW, Messages.get("price-history-back"), List.of(Messages.get("price-history-back-desc"))));
        // Each range button carries its mode index and is highlighted when that index equals the
        // current mode.
        inv.setItem(SLOT_7D, makeRangeButton(Messages.get("price-history-7d"), 0, rangeMode));
        inv.setItem(SLOT_14D, makeRangeButton(Messages.get("price-history-14d"), 1, rangeMode));
        inv.setItem(SLOT_30D, makeRangeButton(Messages.get("price-history-30d"), 2, rangeMode));
        inv.setItem(SLOT_CLOSE, makeItem(Material.BARRIER, Messages.get("price-history-close"), List.of()));

        player.openInventory(inv);
    }

    /**
     * The button for the active range is lime dye with the active lore; all others are gray dye
     * with the inactive lore.
     */
    private static ItemStack makeRangeButton(String name, int buttonRange, int activeRange) {
        Material mat = buttonRange == activeRange ? Material.LIME_DYE : Material.GRAY_DYE;
        List<String> lore = buttonRange == activeRange
            ? List.of(Messages.get("price-history-range-active"))
            : List.of(Messages.get("price-history-range-inactive"));
        return makeItem(mat, name, lore);
    }

    /**
     * Sets a legacy string display name and lore through editMeta on a fresh one-item stack.
     */
    private static ItemStack makeItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        item.editMeta(meta -> {
            meta.setDisplayName(name);
            meta.setLore(lore);
        });
        return item;
    }

    private static String formatMaterialName(Material material) {
        String raw = material.name().toLowerCase().replace('_', ' ');
        String[] words = raw.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (!w.isEmpty()) sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }

    // ── Public accessors for slot constants ──
    public static int getBackSlot() { return SLOT_BACK; }
    public static int get7dSlot() { return SLOT_7D; }
    public static int get14dSlot() { return SLOT_14D; }
    public static int get30dSlot() { return SLOT_30D; }
    public static int getCloseSlot() { return SLOT_CLOSE; }
}
