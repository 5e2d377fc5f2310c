/*
 * Holds the city's upgrade tables and its current levels, draws its status panel, and writes and
 * reads its state to a save stream. The static tables are indexed by level: defenseLevel picks a
 * name, cost and gate value, and each crystal level picks a required defence level and a price.
 * Tower reads powerLevel, rangeLevel, speedLevel and bonus each time it computes its power, range
 * and delay, so a change here affects every tower at once. save and load must keep the same field
 * order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The city the monsters march on: its population, its defence and the three crystals that
 * strengthen every tower, and the shop that opens at shopLevel.
 */
public class City {
    static String[] menuItems = {"\u5347\u7ea7\u9632\u5fa1", "\u4e3b\u57ce\u5c5e\u6027", "\u901f\u5ea6\u795e\u6676", "\u529b\u91cf\u795e\u6676", "\u8fdc\u7a0b\u795e\u6676", "\u5546\u5e97", "\u8fd4\u56de"};
    static String[] defenseNames = {"\u6728\u6805", "\u77f3\u5899", "\u57ce\u5821", "\u795e\u4e4b\u5723\u5730", "\u795e\u4e4b\u5821\u5792", "\u5929\u7a7a\u4e4b\u57ce"};
    // index 0 is the level the city starts at; cost[level] buys that level
    static int[] defenseCost = {0, 100, 250, 450, 700, 1000};
    // the damage a monster loses at the gate
    static int[] defenseValues = {0, 3, 5, 8, 12, 16};
    // the defence level that each crystal level needs, and its price
    static int[] speedRequirement = {0, 1, 2, 4};
    static int[] speedCost = {0, 150, 300, 600};
    /**
     * Each crystal table has four entries, so a crystal level runs 0 to 3; for example power
     * crystal level 2 needs defence level 3 and costs 400.
     */
    static int[] powerRequirement = {0, 1, 3, 5};
    static int[] powerCost = {0, 200, 400, 700};
    static int[] rangeRequirement = {0, 2, 3, 5};
    static int[] rangeCost = {0, 150, 350, 600};
    // the shop opens at the level named in its message
    static int shopLevel = 3;
    static String[] props = {"\u795e\u529b\u4e4b\u5251", "\u9e70\u773c\u62a4\u7b26", "\u75be\u98ce\u4e4b\u9774", "\u706b\u7130\u795e\u6676\u5f39", "\u51b0\u971c\u795e\u6676\u5f39"};
    static int[] propPrices = {300, 300, 400, 500, 500};
    static String[] propDescriptions = {"\u4e3b\u89d2\u653b\u51fb\u529b\u63d0\u534710.", "\u4e3b\u89d2\u653b\u51fb\u8303\u56f4\u63d0\u534715.", "\u4e3b\u89d2\u653b\u51fb\u901f\u5ea6\u52a0\u5feb.",
            "\u4e3b\u89d2\u7684\u653b\u51fb\u9644\u5e26\u706b\u7130,\u4f24\u5bb3\u66f4\u9ad8.", "\u4e3b\u89d2\u7684\u653b\u51fb\u9644\u5e26\u51b0\u971c,\u4f7f\u602a\u7269\u51cf\u901f."};
    GameMidlet midlet;
    menu cityMenu;
    /**
     * Indexes defenseNames and defenseValues in paintInfo, so it must stay from 0 to 5.
     */
    int defenseLevel;
    int speedLevel;
    int powerLevel;
    int rangeLevel;
    /**
     * paintInfo prints this over a fixed 100, which is also the starting value.
     */
    int population = 100;
    // tower power, range and speed added by the cheats
    int[] bonus = new int[3];

    public City(GameMidlet midlet) {
        init(midlet);
        cityMenu = new menu(midlet, menuItems, 48, 37);
    }

    public void init(GameMidlet midlet) {
        this.midlet = midlet;
    }

    public void paintInfo(Graphics graphics, int width, int height) {
        cityMenu.paintPanel(graphics, width, height);
        graphics.setColor(0);
        // The text box is centred on a 176 by 208 area with a 16-pixel margin: a 144 by 160 panel
        // puts it at 32, 40 with size 112 by 128. '^' breaks lines, and bonus is shown as
        // power/range/speed.
        midlet.drawText(graphics, "\u9632\u5fa1: " + defenseNames[defenseLevel] + " (" + defenseValues[defenseLevel] + ")^\u4eba\u53e3: "
                + population + "/100^\u901f\u5ea6\u795e\u6676: " + speedLevel + "^\u529b\u91cf\u795e\u6676: " + powerLevel + "^\u8fdc\u7a0b\u795e\u6676: " + rangeLevel
                + "^\u79d8\u7c4d: " + bonus[0] + "/" + bonus[1] + "/" + bonus[2], (176 - width) / 2 + 16, (208 - height) / 2 + 16, width - 32, height - 32);
    }

    public void save(DataOutputStream out) throws IOException {
        // Five ints and then one per bonus entry, eight in all; load reads them back in exactly
        // this order, so a field added here must be added there in the same place.
        out.writeInt(defenseLevel);
        out.writeInt(speedLevel);
        out.writeInt(powerLevel);
        out.writeInt(rangeLevel);
        out.writeInt(population);
        for (int index = 0; index < bonus.length; index++) {
            out.writeInt(bonus[index]);
        }
    }

    public void load(DataInputStream in) throws IOException {
        // Values are taken as stored, with no check against the lengths of the level tables.
        defenseLevel = in.readInt();
        speedLevel = in.readInt();
        powerLevel = in.readInt();
        rangeLevel = in.readInt();
        population = in.readInt();
        for (int index = 0; index < bonus.length; index++) {
            bonus[index] = in.readInt();
        }
    }
}
