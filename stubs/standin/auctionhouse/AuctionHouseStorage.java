// Stand-in for an AuctionHouse storage: sales kept in memory, price stats computed from them.
package standin.auctionhouse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AuctionHouseStorage {

    private static final long DAY_MS = 86_400_000L;

    private record Sale(String itemKey, double price, long timestampMs) {}

    /** Guarded by this; the shop reads it from async tasks. */
    private final List<Sale> sales = new ArrayList<>();

    public synchronized void recordSale(String itemKey, double price, long timestampMs) {
        sales.add(new Sale(itemKey, price, timestampMs));
    }

    /**
     * Rows {UTC epoch day, average price in hundredths, number of sales}, oldest day first, for
     * the days from today back over the last {@code days} days (today included).
     */
    public synchronized List<long[]> getDailyAveragePrices(String itemKey, int days) {
        long today = Math.floorDiv(System.currentTimeMillis(), DAY_MS);
        Map<Long, double[]> byDay = new TreeMap<>(); // day -> {price sum, count}
        for (Sale sale : sales) {
            long day = Math.floorDiv(sale.timestampMs(), DAY_MS);
            if (!sale.itemKey().equals(itemKey) || day > today || day <= today - days) continue;
            double[] acc = byDay.computeIfAbsent(day, d -> new double[2]);
            acc[0] += sale.price();
            acc[1]++;
        }
        List<long[]> rows = new ArrayList<>();
        byDay.forEach((day, acc) -> rows.add(new long[] {day, Math.round(acc[0] / acc[1] * 100), (long) acc[1]}));
        return rows;
    }

    /** 0 without sales. */
    public synchronized double getAllTimeHigh(String itemKey) {
        return sales.stream().filter(s -> s.itemKey().equals(itemKey))
                .mapToDouble(Sale::price).max().orElse(0);
    }

    /** 0 without sales. */
    public synchronized double getAllTimeLow(String itemKey) {
        return sales.stream().filter(s -> s.itemKey().equals(itemKey))
                .mapToDouble(Sale::price).min().orElse(0);
    }
}
