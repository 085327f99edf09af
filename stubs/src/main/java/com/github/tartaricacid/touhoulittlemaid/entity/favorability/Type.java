// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.favorability.Type (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.favorability;

/** A reason for favorability points: name, points per time, cooldown in ticks before it counts again. */
public class Type {
    public static final Type HOME_MEAL = new Type("HomeMeal", 1, 12000);
    public static final Type WORK_MEAL = new Type("WorkMeal", 1, 12000);
    public static final Type ON_HOME_MEAL = new Type("OnHomeMeal", 1, 12000);
    public static final Type STEAL_EDIBLE_BLOCK = new Type("StealEdibleBlock", 1, 12000);
    public static final Type BOOKSHELF = new Type("Bookshelf", 1, 12000);
    public static final Type COMPUTER = new Type("Computer", 1, 12000);
    public static final Type KEYBOARD = new Type("Keyboard", 1, 12000);
    public static final Type GOMOKU = new Type("Gomoku", 1, 12000);
    public static final Type GOMOKU_WIN = new Type("GomokuWin", 2, 12000);
    public static final Type CCHESS_WIN = new Type("CChessWin", 2, 12000);
    public static final Type WCHESS_WIN = new Type("WChessWin", 2, 12000);

    private final String typeName;
    private final int point;
    private final int cooldown;

    public Type(String typeName, int point, int cooldown) {
        this.typeName = typeName;
        this.point = point;
        this.cooldown = cooldown;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getPoint() {
        return point;
    }

    public int getCooldown() {
        return cooldown;
    }
}
