// Stand-in for WorldGuard's RegionAssociable: a type only; membership is not modelled.
package com.sk89q.worldguard.protection.association;

public interface RegionAssociable {
}
