/*
 * Indexes chest shops in memory by id, and per world by packed sign position and chest position.
 * It also keeps a per-world set of packed positions that count as protected. Every addition goes
 * through addToMaps, which fills all four structures for one shop. remove clears them for that
 * shop, then re-adds any remaining shop in the same world that shares its sign or chest position.
 * loadAll replaces everything.
 */
package com.solneren.manager;

import com.solneren.model.ChestShop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;

public class ChestShopCache {

    /**
     * Both location maps go from world name to a map from coordKey to shop. A later shop at the
     * same key replaces the earlier one.
     */
    private final Map<String, Map<Long, ChestShop>> bySignLocation = new ConcurrentHashMap<>();
    private final Map<String, Map<Long, ChestShop>> byChestLocation = new ConcurrentHashMap<>();
    private final Map<Integer, ChestShop> byId = new ConcurrentHashMap<>();
    /**
     * Sign and chest positions share one set per world, so isProtected does not tell which kind of
     * block matched.
     */
    private final Map<String, Set<Long>> protectedBlocks = new ConcurrentHashMap<>();

    /**
     * Pack three coordinates into a single long key.
     * Layout: x(26bit, biased) | y(12bit) | z(26bit, biased)
     */
    public static long coordKey(int x, int y, int z) {
        // x and z are offset by 33,554,432 (2^25) and kept to 26 bits, and y is kept to its low 12
        // bits. For example, x=0 gives xBits 33,554,432, and y=-64 gives 4032. Keys stay distinct
        // for x and z in [-33,554,432, 33,554,431] and for y within any 4096 consecutive values.
        // The top bit can be set, so keys may be negative.
        long xBits = (x + 33_554_432L) & 0x3FFFFFFL;
        long yBits = y & 0xFFFL;
        long zBits = (z + 33_554_432L) & 0x3FFFFFFL;
        return (xBits << 38) | (yBits << 26) | zBits;
    }

    public void loadAll(List<ChestShop> shops) {
        // All four structures are cleared before the rebuild, so shops left out of the list
        // disappear.
        bySignLocation.clear();
        byChestLocation.clear();
        byId.clear();
        protectedBlocks.clear();
        for (ChestShop shop : shops) {
            addToMaps(shop);
        }
    }

    public void add(ChestShop shop) {
        addToMaps(shop);
    }

    public void remove(int shopId) {
        ChestShop shop = byId.remove(shopId);
        if (shop == null) return;
        String w = shop.getWorld();
        long signKey = coordKey(shop.getSignX(), shop.getSignY(), shop.getSignZ());
        long chestKey = coordKey(shop.getChestX(), shop.getChestY(), shop.getChestZ());
        getWorldMap(bySignLocation, w).remove(signKey);
        getWorldMap(byChestLocation, w).remove(chestKey);
        getWorldSet(protectedBlocks, w).remove(signKey);
        getWorldSet(protectedBlocks, w).remove(chestKey);
        // A shop left on the same sign or chest block takes its entries back.
        for (ChestShop other : byId.values()) {
            // This is a linear scan over every shop, limited to the removed shop's world.
            if (!other.getWorld().equals(w)) continue;
            long otherSign = coordKey(other.getSignX(), other.getSignY(), other.getSignZ());
            long otherChest = coordKey(other.getChestX(), other.getChestY(), other.getChestZ());
            // addToMaps writes both of the other shop's keys, which also restores its protected
            // entries that were removed above.
            if (otherSign == signKey || otherChest == chestKey) addToMaps(other);
        }
    }

    private void addToMaps(ChestShop shop) {
        String w = shop.getWorld();
        long signKey = coordKey(shop.getSignX(), shop.getSignY(), shop.getSignZ());
        long chestKey = coordKey(shop.getChestX(), shop.getChestY(), shop.getChestZ());
        getWorldMap(bySignLocation, w).put(signKey, shop);
        getWorldMap(byChestLocation, w).put(chestKey, shop);
        byId.put(shop.getId(), shop);
        getWorldSet(protectedBlocks, w).add(signKey);
        getWorldSet(protectedBlocks, w).add(chestKey);
    }

    public ChestShop getBySign(Block block) {
        // getWorldMap creates an empty map for a world it has not seen yet, so a lookup there
        // returns null and leaves an empty entry behind.
        return getWorldMap(bySignLocation, block.getWorld().getName())
                .get(coordKey(block.getX(), block.getY(), block.getZ()));
    }

    public ChestShop getByChest(Block block) {
        return getWorldMap(byChestLocation, block.getWorld().getName())
                .get(coordKey(block.getX(), block.getY(), block.getZ()));
    }

    public ChestShop getBySignLocation(String world, int x, int y, int z) {
        return getWorldMap(bySignLocation, world).get(coordKey(x, y, z));
    }

    public ChestShop getByChestLocation(String world, int x, int y, int z) {
        return getWorldMap(byChestLocation, world).get(coordKey(x, y, z));
    }

    public ChestShop getById(int id) {
        return byId.get(id);
    }

    public boolean isProtected(Block block) {
        return getWorldSet(protectedBlocks, block.getWorld().getName())
                .contains(coordKey(block.getX(), block.getY(), block.getZ()));
    }

    public ChestShop getByBlock(Block block) {
        // The sign index is tried first, so a block that is one shop's sign and another shop's
        // chest resolves to the sign's shop.
        ChestShop shop = getBySign(block);
        if (shop != null) return shop;
        return getByChest(block);
    }

    public List<ChestShop> getByOwner(UUID ownerUuid) {
        // This scans every shop and returns a new list. The sign listener uses its size for the
        // per-owner limit.
        List<ChestShop> result = new ArrayList<>();
        for (ChestShop shop : byId.values()) {
            if (shop.getOwnerUuid().equals(ownerUuid)) {
                result.add(shop);
            }
        }
        return result;
    }

    public Collection<ChestShop> getAll() {
        // The view is read-only but live, so it reflects later adds and removes.
        return Collections.unmodifiableCollection(byId.values());
    }

    public int size() {
        return byId.size();
    }

    private static Map<Long, ChestShop> getWorldMap(Map<String, Map<Long, ChestShop>> map, String world) {
        return map.computeIfAbsent(world, k -> new ConcurrentHashMap<>());
    }

    private static Set<Long> getWorldSet(Map<String, Set<Long>> map, String world) {
        return map.computeIfAbsent(world, k -> ConcurrentHashMap.newKeySet());
    }
}
