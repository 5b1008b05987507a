// Stand-in for WorldGuard's LocalPlayer: a type only, for RegionQuery's overloads.
package com.sk89q.worldguard;

import com.sk89q.worldguard.protection.association.RegionAssociable;

public interface LocalPlayer extends RegionAssociable {
}
