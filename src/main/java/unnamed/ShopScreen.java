/*
 * Runs an in-game menu of stacked sub-screens: main menu, status, equipment, bag, gem inlay,
 * skills, quest list and a shop. Each screen has an enter, an update and a paint routine, chosen
 * by a switch on its screen id. openScreen keeps a small stack of ids and runs the enter routine,
 * and after that update() and paintScreen() dispatch on the current id every frame. All state is
 * static and shared: the hero, the item list object in assets, list cursors and boolean flags that
 * put a modal message on screen and take all input until it is dismissed. Taps are mostly turned
 * into key presses on the canvas, so touch input goes through the same update logic as keys.
 */
package unnamed;

import game.CMIDlet;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen {
    /**
     * Labels for the three slot rows in the overview of paintEquip, read at i plus the list scroll
     * offset, so the row count plus scrollOffset for menu 0 has to stay at three or fewer.
     */
    private static final String[] equipTypeNames = {"武器", "护甲", "饰品"};
    /**
     * These are indexed by screenMode. Each entry is {x1, y1, x2, y2, id}, and findHitButton
     * returns the id. Ids of 100 and above mark tab buttons (tab = id - 100), while smaller ids
     * are list rows or choices. Modes with empty arrays have no tappable buttons. Like the taps,
     * they are in screen coordinates, where the game view spans x 140..500.
     */
    private static final short[][][] buttonRects = {
            {
                    {263, 212, 287, 253, 100},
                    {323, 213, 347, 253, 101},
                    {293, 213, 317, 253, 102},
                    {323, 213, 347, 253, 103},
                    {353, 213, 377, 253, 104},
                    {383, 213, 407, 253, 105},
                    {-1, -1, -1, -1, -1}
            }, new short[0][], {{190, 140, 322, 160, 0}, {190, 160, 322, 180, 1}, {190, 180, 322, 200, 2}}, {{254, 93, 280, 132, 100}, {291, 93, 314, 132, 101}, {326, 93, 348, 132, 102}, {362, 93, 385, 132, 103}, {189, 116, 320, 135, 0}, {189, 134, 320, 154, 1}, {189, 154, 320, 173, 2}, {189, 173, 320, 190, 3}},
            {{222, 70, 247, 91, 0}, {273, 70, 293, 91, 0}}, {{250, 168, 385, 184, 0}, {250, 185, 385, 207, 1}}, {{250, 102, 381, 122, 0}, {250, 122, 381, 142, 1}, {250, 142, 381, 162, 2}, {250, 162, 381, 182, 3}},
            {{72, 138, 168, 158, 0}, {72, 178, 168, 198, 1}}, new short[0][], {{242, 122, 280, 141, 0}, {242, 140, 280, 158, 1}}, new short[0][],
            {{246, 92, 283, 113, 101}, {284, 92, 321, 113, 100}, {250, 116, 378, 136, 0}, {250, 136, 378, 156, 1}, {250, 156, 378, 176, 2}, {250, 176, 378, 196, 3}, {250, 196, 378, 216, 4}},
            {{87, 156, 106, 170, 0}, {133, 156, 152, 170, 0}, {265, 204, 297, 225, 0}, {345, 204, 375, 225, 0}}, new short[0][], new short[0][], new short[0][], new short[0][],
            {{73, 150, 168, 171, 0}}, {{151, 94, 182, 210, 0}, {336, 94, 370, 210, 0}}, {{233, 258, 267, 288, 0}, {370, 258, 410, 288, 0}}
    };
    /**
     * Picks the row of buttonRects that handlePointer hit-tests. openScreen sets it to the screen
     * id. The bag and shop dialogs switch it to 9 or 12 and back to 3 or 11 without touching the
     * screen stack, so it can differ from screenId while a dialog is open.
     */
    public static int screenMode;
    public static Assets assets = Assets.instance;
    public static Hero hero;
    public static ItemIcon itemIcon;
    public static GameCanvas canvas;
    /**
     * Blink counter advanced once per paintSubScreen call; see the colour choice there.
     */
    public static int frameCounter = 0;
    /**
     * Main menu choice from 0 to 5, wrapping in both directions. Confirming opens screen
     * selectedIndex + 1, so the six entries lead to screens 1 through 6. handlePointer also writes
     * it when an icon is tapped, and the shortcut in updateScreen resets it to 0.
     */
    public static int selectedIndex = 0;
    /**
     * Quest rows built by enterQuestList, each holding a title with a status suffix and a
     * description. listScroll is the first row shown and listCursor the position inside the up to
     * four visible rows, so the selected entry is listEntries[listScroll + listCursor].
     */
    public static String[][] listEntries;
    public static int listScroll;
    public static int listCursor;
    /**
     * Preview of how the highlighted item would change five hero stats, filled by updateStatDelta.
     * paintEquip adds each entry to the current stat and colours it by sign; an all-zero array
     * shows plain values.
     */
    public static short[] statDelta = new short[5];
    /**
     * False while the equipment screen shows the three slots, true while it lists candidates for
     * the chosen slot. Only in the true state does a change of selection recompute statDelta.
     */
    private static boolean equipping = false;
    public static boolean showingLevelLow;
    public static String levelLowMessage = "等级不够，无法装备";
    /**
     * Equipped gear from hero.getEquippedGear for the gem screen, with gearIndex choosing one
     * piece. When the hero returns null, the gem screen handles only the 8192 key and keeps the
     * old gearIndex and flags.
     */
    public static Equipment[] gearList;
    public static int gearIndex;
    public static String gearName;
    public static String stoneInfo;
    public static String stoneBonus;
    /**
     * Both flags are set by refreshStoneInfo and read when an inlay is confirmed: a full slot
     * opens its message first, then missing gems open theirs, and in both cases no roll is made.
     */
    public static boolean stoneSlotFull;
    public static boolean notEnoughGems;
    public static String successMessage = "恭喜，镶嵌成功！";
    public static boolean showingSuccess;
    public static boolean showingSlotFull;
    public static String slotFullMessage = "装备插槽已满";
    public static boolean showingNoGems;
    public static String noGemsMessage = "宝石不够";
    public static boolean showingFailMessage;
    public static String failMessage = "很遗憾，打造失败！";
    /**
     * Units to sell in the bag's amount dialog; it starts at 1 and wraps between 1 and the item's
     * quantity.
     */
    private static int amount = 1;
    private static String sellLabel = "出售";
    private static boolean showingSellError;
    private static String sellErrorMessage = "无法出售！";
    private static boolean showingSkillUp;
    private static String skillUpMessage = "恭喜，技能已升级！";
    private static boolean showingNoSkill;
    private static String noSkillMessage = "没有技能点了";
    private static boolean showingMaxSkill;
    private static String maxSkillMessage = "技能已达最高等级";
    /**
     * Only stored and returned through setTab and getTab in this class; the shortcut in
     * updateScreen sets it to 0 before opening the shop.
     */
    private static byte tab = 0;
    /**
     * Shop list mode: 0 loads menu 8 of assets and 1 loads menu 9. Keys 4 and 8, or a tap on a
     * shop tab, change it and reload the list.
     */
    private static int tradeMode = 0;
    private static boolean buyingAmount = false;
    private static boolean showingBuySuccess = false;
    private static boolean showingBuyFail = false;
    private static String buySuccessMessage = "购买成功";
    private static String notEnoughMoneyMessage = "金钱不足";
    /**
     * screenId is the screen whose update runs each frame, and it equals the stack top after every
     * openScreen call. screenStack holds up to 15 ids, with stackTop at -1 while empty.
     * paintScreen reads screenStack[stackTop], so openScreen must be called before the first
     * paint.
     */
    private static int screenId;
    private static int[] screenStack = new int[15];
    private static int stackTop = -1;
    /**
     * Bag tab from 0 to 3, mapped to menus 4 to 7 of assets. Confirming a tab 0 item opens the
     * use-or-sell choice; the other tabs go straight to the sell amount.
     */
    private static int bagTab = 0;
    private static boolean selectingAction = false;
    /**
     * In the use-or-sell choice, 0 uses the item and 1 sells it; keys 1 and 2 toggle between the
     * two.
     */
    private static int actionChoice;
    private static boolean selectingAmount = false;
    /**
     * Units in the shop's buy dialog: 1 when the dialog opens, 0 when it is cancelled or the shop
     * is reset.
     */
    private static int buyCount = 0;

    // Draws the scroll bar thumb inside the given cell when the list has more entries than fit
    public static final void drawScrollBar(Graphics g, int layer, int slot, int total, int visible, int position, int color) {
        // Nothing is drawn when the whole list fits, so a list of no more items than visible rows
        // shows no bar.
        if (total <= visible) return;
        // The cell is read as x, y, width and height, with x and y shifted by the UiHelper origin
        // to get screen positions.
        short[] cell = UiHelper.getCellRect(layer, slot);
        int x = cell[0] - UiHelper.originX;
        int y = cell[1] - UiHelper.originY;
        short w = cell[2];
        short h = cell[3];

        int barH, barY;
        if (total <= visible) {
            barH = h;
            barY = y;
        } else {
            // Thumb height scales with the visible share, and its top moves over the remaining
            // track as position goes from 0 to total - 1. With total 10, visible 4 and a cell 80
            // high, barH = 32. Position 0 puts the thumb at y, and position 9 puts it at y +
            // 9*48/9 = y + 48, so its bottom meets the cell bottom.
            barH = visible * h / total;
            barY = y + position * (h - barH) / (total - 1);
        }
        // The clip stays set to the thumb rectangle after this call returns.
        g.setClip(x, barY, w, barH);
        g.setColor(color);
        g.fillRect(x, barY, w, barH);
    }

    /**
     * Compares equip with the item the hero wears in the matching slot and stores the differences;
     * a null argument zeroes statDelta instead. Example: if the new item has stats[1] of 12 and
     * the worn one 8, statDelta[0] becomes 4; with the slot empty it becomes 12.
     */
    public static final void updateStatDelta(Equipment equip) {
        if (equip == null) {
            for (int i = 0; i < statDelta.length; i++) {
                statDelta[i] = 0;
            }
            return;
        }
        short[] newStats = equip.getStats();
        short[] oldStats = null;

        int slotType = -1;
        // Kinds 0, 1 and 4 pick hero.stats index 20, 21 or 24. The value there is turned into a
        // string and used as the key of the worn item in hero.equipped.
        switch (equip.getKind()) {
            case 0:
                slotType = 20;
                break;
            case 1:
                slotType = 21;
                break;
            case 4:
                slotType = 24;
                break;
        }

        // A negative id marks an empty slot, so oldStats stays null and each delta equals the new
        // item's own stat. A non-negative id with no map entry is handled the same way after the
        // log line.
        if (hero.stats[slotType] < 0) {
            // nothing equipped
        } else {
            Equipment current = (Equipment) hero.equipped.get(String.valueOf(hero.stats[slotType]));
            if (current != null) {
                oldStats = current.getStats();
            } else {
                System.out.println("------------------当前武器为空");
            }
        }

        // Stat indices 1, 3, 4, 5 and 6 map to statDelta 0..4. paintEquip uses the same
        // mapping, so the two must be changed together.
        statDelta[0] = (short) (newStats[1] - (oldStats != null ? oldStats[1] : 0));
        statDelta[1] = (short) (newStats[3] - (oldStats != null ? oldStats[3] : 0));
        statDelta[2] = (short) (newStats[4] - (oldStats != null ? oldStats[4] : 0));
        statDelta[3] = (short) (newStats[5] - (oldStats != null ? oldStats[5] : 0));
        statDelta[4] = (short) (newStats[6] - (oldStats != null ? oldStats[6] : 0));
    }

    /**
     * Moves the single shared ItemIcon to the centre of a layout cell and gives it the icon id.
     * Callers draw it right after each call, because the next row moves the same object. A cell at
     * 100, 50 sized 40 by 20 has its centre at 120, 60 before the origin is subtracted. The icon
     * is created on first use, the only time the sound call here runs; an index of -1 leaves the
     * icon untouched.
     */
    public static final void placeItemIcon(int layer, int slot, int iconIndex) {
        if (iconIndex != -1) {
            short[] cellInfo = UiHelper.getCellRect(layer, slot);
            int cx = cellInfo[0] + cellInfo[2] / 2 - UiHelper.originX;
            int cy = cellInfo[1] + cellInfo[3] / 2 - UiHelper.originY;
            short id = Resources.iconIndex;
            if (itemIcon == null) {
                itemIcon = new ItemIcon(Resources.iconImages[id], cx, cy, iconIndex);
                SoundPlayer.play(Resources.bgmId);
            }
            itemIcon.x = cx;
            itemIcon.y = cy;
            itemIcon.setId(iconIndex);
        }
    }

    /**
     * Called each frame; runs the update of screenId, which openScreen keeps equal to the top of
     * the stack.
     */
    public static final void update() {
        updateScreen(screenId);
    }

    /**
     * Paint order matters: the world goes first, then a translucent black layer over the 360 by
     * 360 area dims it, and the sub-screen of the stack top is drawn over both.
     */
    public static final void paintScreen(Graphics g) {
        GameCanvas.clearScreen(g, 0);
        SoundPlayer.play(Resources.bgmId);
        GameCanvas.paintWorld(g);
        g.setClip(0, 0, 360, 360);
        DrawHelper.fillAlphaRect(g, 0, 0, 360, 360, 0x60000000);
        g.setFont(Fonts.defaultFont);
        paintSubScreen(g, screenStack[stackTop]);
    }

    /**
     * Keeps a history of open screens. Example: with the stack 0, 2, calling openScreen(3) pushes
     * to 0, 2, 3, while calling openScreen(0) drops back to just 0. enterScreen runs in both
     * cases, so a screen's setup repeats when it is returned to.
     */
    public static final void openScreen(int pScreenId) {
        canvas = CMIDlet.canvas;
        screenMode = pScreenId;
        // Returning to a screen already on the stack pops back to it; otherwise it is pushed
        boolean found = false;
        for (int i = 0; i <= stackTop; i++) {
            if (screenStack[i] == pScreenId) {
                found = true;
                stackTop = i;
                screenId = screenStack[stackTop];
                break;
            }
        }
        if (!found) {
            screenId = pScreenId;
            stackTop++;
            screenStack[stackTop] = screenId;
        }
        enterScreen(screenId);
    }

    /**
     * Runs setup for the screen being entered; screen 1 and ids with no case need none.
     */
    private static void enterScreen(int id) {
        switch (id) {
            case 0:
                enterMain();
                return;
            case 1:
                return;
            case 2:
                enterEquip();
                return;
            case 3:
                enterBag();
                return;
            case 4:
                enterStones();
                return;
            case 5:
                enterSkill();
                return;
            case 6:
                enterQuestList();
                return;
            case 11:
                resetShop();
                return;
            default:
                return;
        }
    }

    /**
     * After the screen's own update, any key press resets UiHelper.focusIndex to 0.
     */
    private static void updateScreen(int id) {
        switch (id) {
            case 0:
                updateMain();
                break;
            case 1:
                updateStatus();
                break;
            case 2:
                updateEquip();
                break;
            case 3:
                updateBag();
                break;
            case 4:
                updateStones();
                break;
            case 5:
                updateSkill();
                break;
            case 6:
                updateQuestList();
                break;
            case 11:
                updateShop();
                break;
        }

        if (InputState.anyKeyPressed()) {
            UiHelper.focusIndex = 0;
        }
        // Key 16 jumps straight to the shop from any sub-screen. The tab is reset first, and the
        // selection is cleared along with the input so the same press is not handled again.
        if (InputState.pressed(16)) {
            setTab((byte) 0);
            openScreen(11);
            selectedIndex = 0;
            InputState.clear();
        }
    }

    /**
     * Draws the sub-screen, then advances the blink counter. On screen 0 only, it also adds the
     * bottom prompt band and the two corner labels.
     */
    private static void paintSubScreen(Graphics g, int id) {
        switch (id) {
            case 0:
                paintMain(g);
                break;
            case 1:
                paintStatus(g);
                break;
            case 2:
                paintEquip(g);
                break;
            case 3:
                paintBag(g);
                break;
            case 4:
                paintStones(g);
                break;
            case 5:
                paintSkill(g);
                break;
            case 6:
                paintQuestList(g);
                break;
            case 11:
                paintShop(g);
                break;
        }

        // The counter runs 1 to 9 across frames. Blue is set below 8 and white at 8; at 9 the
        // counter resets without setting a colour, leaving it as the screen painting left it. The
        // prompt drawn after this is white for one frame out of nine.
        if (frameCounter > 8) {
            frameCounter = 0;
        } else if (frameCounter > 7) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x04A4E8);
        }
        frameCounter++;

        if (id == 0) {
            // The prompt is anchored at its horizontal centre and bottom (HCENTER | BOTTOM) inside
            // a darker band over the bottom 30 pixels.
            DrawHelper.fillAlphaRect(g, 0, 330, 360, 30, 0x90000000);
            g.drawString("点我进入随身的商店", 180, 357, 33);
        }

        if (id == 0) {
            // The corner labels are anchored left-bottom and right-bottom in fixed blue, and the
            // saved colour is put back afterwards.
            int savedColor = g.getColor();
            g.setColor(0x04A4E8);
            g.drawString("确定", 0, 330, 36);
            g.drawString("返回", 360, 330, 40);
            g.setColor(savedColor);
        }
    }

    /**
     * Draws every cell of the layer in index order, so later cells paint over earlier ones.
     */
    public static final void paintLayer(Graphics g, int layer) {
        for (int i = 0; i < UiHelper.listCells[layer].length; i++) {
            UiHelper.drawCell(g, layer, i);
        }
    }

    private static void enterMain() {
        // This is the only assignment of the hero field in this class. The bag, skill and shop
        // code that reads hero therefore depends on screen 0 having been entered at least once.
        hero = GameCanvas.hero;
    }

    /**
     * Keys 4 and 8 step selectedIndex down and up with wrap-around, so 0 goes to 5 and 5 goes to
     * 0. Key 20480 opens the chosen screen, and 8192 leaves the menu for scene 4.
     */
    private static void updateMain() {
        if (InputState.pressed(4)) {
            if (selectedIndex > 0) {
                selectedIndex--;
            } else {
                selectedIndex = 5;
            }
        }
        if (InputState.pressed(8)) {
            if (selectedIndex < 5) {
                selectedIndex++;
            } else {
                selectedIndex = 0;
            }
        }
        if (InputState.pressed(20480)) {
            openScreen(selectedIndex + 1);
        }
        if (InputState.pressed(8192)) {
            GameCanvas.setScene(4);
        }
    }

    private static void paintMain(Graphics g) {
        UiHelper.drawCell(g, 0, 1);
        // The cursor sits on cells 2 to 7 of layer 0, one per entry.
        UiHelper.drawCursor(g, 0, 2 + selectedIndex, new short[]{0, 0});
        UiHelper.drawCell(g, 0, 8);
    }

    private static void updateStatus() {
        // Key 8192 opens screen 0, which openScreen finds on the stack and pops back to.
        if (InputState.pressed(8192)) {
            openScreen(0);
        }
    }

    /**
     * Fills the status layout from the hero. Gold goes into cell 18, and single stats into cells
     * 19, 20, 24 and 25. Cells 21 to 23 show pairs as a/b from stats 2 and 3, 0 and 1, and 35 and
     * 11. Layer 14 or 15 is added depending on whether stats[37] is zero.
     */
    private static void paintStatus(Graphics g) {
        paintLayer(g, 1);
        UiHelper.drawText(g, String.valueOf(GameCanvas.hero.stats[5]), 1, 19, 0, 0x03ACFF, -1, 19);
        UiHelper.drawText(g, String.valueOf(GameCanvas.hero.stats[4]), 1, 20, 0, 0x03ACFF, -1, 20);
        UiHelper.drawText(g, new StringBuffer().append(GameCanvas.hero.stats[6]).append("%").toString(), 1, 25, 0, 0x03ACFF, -1, 25);
        UiHelper.drawText(g, new StringBuffer().append(GameCanvas.hero.stats[2]).append("/").append(GameCanvas.hero.stats[3]).toString(), 1, 21, 0, 0x03ACFF, -1, 21);
        UiHelper.drawText(g, new StringBuffer().append(GameCanvas.hero.stats[0]).append("/").append(GameCanvas.hero.stats[1]).toString(), 1, 22, 0, 0x03ACFF, -1, 22);
        UiHelper.drawText(g, new StringBuffer().append(GameCanvas.hero.stats[35]).append("/").append(GameCanvas.hero.stats[11]).toString(), 1, 23, 0, 0x03ACFF, -1, 23);
        UiHelper.drawText(g, String.valueOf(GameCanvas.hero.stats[19]), 1, 24, 0, 0x03ACFF, -1, -1);
        UiHelper.drawText(g, String.valueOf(GameCanvas.hero.gold), 1, 18, 0, 0x03ACFF, -1, -1);
        if (GameCanvas.hero.stats[37] == 0) {
            paintLayer(g, 14);
        } else {
            paintLayer(g, 15);
        }
    }

    /**
     * Rebuilds the quest rows from QuestList.getIds each time the screen is entered and resets the
     * view to the top. A quest with status 99 gets one suffix on its title; every other status
     * gets the other.
     */
    private static void enterQuestList() {
        int[] ids = QuestList.getIds();
        listEntries = new String[ids.length][2];
        for (int i = 0; i < ids.length; i++) {
            listEntries[i][0] = Quest.all[ids[i]].title;
            if (Quest.all[ids[i]].status == 99) {
                listEntries[i][0] = new StringBuffer().append(listEntries[i][0]).append("(未提交)").toString();
            } else {
                listEntries[i][0] = new StringBuffer().append(listEntries[i][0]).append("(未完成)").toString();
            }
            listEntries[i][1] = Quest.all[ids[i]].description;
        }
        listScroll = 0;
        listCursor = 0;
        UiHelper.selectedRow = -1;
        UiHelper.selectRow(0);
    }

    /**
     * The cursor moves inside the visible window first, and only then does the list scroll.
     * Example with 6 entries: key 2 at cursor 3 and scroll 0 raises scroll to 1, capped at 6 - 4 =
     * 2. Key 1 at cursor 0 and scroll 1 lowers scroll to 0. With fewer than four entries the
     * scroll cap is negative, so the list never scrolls.
     */
    private static void updateQuestList() {
        if (InputState.pressed(8192)) {
            openScreen(0);
            return;
        }

        if (InputState.pressed(1)) {
            if (listCursor > 0) {
                listCursor--;
            } else if (listScroll > 0) {
                listScroll--;
            }
            UiHelper.selectRow(listCursor + listScroll);
        } else if (InputState.pressed(2)) {
            int maxVisible = Math.min(4, listEntries.length);
            if (listCursor < maxVisible - 1) {
                listCursor++;
            } else if (listScroll < listEntries.length - 4) {
                listScroll++;
            }
            UiHelper.selectRow(listCursor + listScroll);
        }
    }

    /**
     * Cursor cells are 14 to 17 and title cells 18 to 21, each holding at most four rows from
     * listScroll on. The selected quest's description goes in cell 12, and the cursor is skipped
     * when the list is empty.
     */
    private static void paintQuestList(Graphics g) {
        paintLayer(g, 6);
        if (listEntries.length > 0) {
            UiHelper.drawCursor(g, 6, 14 + listCursor, null);
        }

        int maxVisible = Math.min(4, listEntries.length);
        for (int i = 0; i < maxVisible; i++) {
            short[] cell = UiHelper.getCellRect(6, 18 + i);
            Rect bounds = new Rect(cell[0] - UiHelper.originX, cell[1] - UiHelper.originY + 2, cell[2], cell[3]);
            UiHelper.drawTextInRect(g, listEntries[listScroll + i][0], bounds, 0x03ACFF, -1, i + listScroll);
        }

        if (listCursor + listScroll < listEntries.length) {
            // An ArrayIndexOutOfBoundsException thrown while drawing the description is caught,
            // and that frame shows no description.
            try {
                UiHelper.drawText(g, listEntries[listCursor + listScroll][1], 6, 12, UiHelper.measureWidth(6, 12), 0x03ACFF, -1, listCursor + listScroll);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    /**
     * Opens in the slot overview with menu 0 and no stat preview.
     */
    private static void enterEquip() {
        equipping = false;
        updateStatDelta(null);
        assets.setMenu(0, true);
    }

    private static void updateEquip() {
        // While the message is up, any key closes it and nothing else is handled that frame.
        if (showingLevelLow) {
            if (InputState.anyKeyPressed()) {
                showingLevelLow = false;
            }
        } else {
            // isChanged is called each frame, even in the overview; its result is only used while
            // candidates are listed.
            boolean changed = assets.isChanged();
            Equipment selected = assets.currentItem();

            if (changed && equipping) {
                updateStatDelta(selected);
            }

            if (equipping) {
                if (InputState.pressed(8192)) {
                    equipping = false;
                    updateStatDelta(null);
                    assets.setMenu(0, false);
                }
                if (InputState.pressed(20480)) {
                    // Menu index 0 is the first candidate row, which paintEquip draws with a fixed
                    // label instead of an item, so confirming it only closes the list. Otherwise
                    // equipItem decides: true closes the list, while false keeps it open and shows
                    // the message.
                    if (assets.getMenuIndex() == 0 || hero.equipItem(selected)) {
                        equipping = false;
                        updateStatDelta(null);
                        assets.setMenu(0, false);
                    } else {
                        showingLevelLow = true;
                    }
                }
            } else {
                if (InputState.pressed(8192)) {
                    // When the previous scene was 15, 16 or 18, key 8192 returns to scene 16
                    // instead of the main menu; the gem and skill screens do the same.
                    if (GameCanvas.last_scene == 15 || GameCanvas.last_scene == 16 || GameCanvas.last_scene == 18) {
                        GameCanvas.setScene(16);
                    } else {
                        openScreen(0);
                    }
                    return;
                }

                if (InputState.pressed(20480)) {
                    equipping = true;
                    // Overview rows 0, 1 and 2 open candidate menus 1, 2 and 3.
                    switch (assets.getMenuIndex()) {
                        case 0:
                            assets.setMenu(1, true);
                            break;
                        case 1:
                            assets.setMenu(2, true);
                            break;
                        case 2:
                            assets.setMenu(3, true);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each of the five preview values is drawn as the current stat plus its delta: green with one
     * marker character when positive, red with another when negative, and blue with a blank marker
     * when zero.
     */
    private static void paintEquip(Graphics g) {
        paintLayer(g, 2);

        for (int i = 0; i < statDelta.length; i++) {
            int statIndex = 0;
            switch (i) {
                case 0:
                    statIndex = 1;
                    break;
                case 1:
                    statIndex = 3;
                    break;
                case 2:
                    statIndex = 4;
                    break;
                case 3:
                    statIndex = 5;
                    break;
                case 4:
                    statIndex = 6;
                    break;
            }

            int textColor;
            String arrow = " ";
            if (statDelta[i] > 0) {
                textColor = 0x00FF00;
                arrow = "升";
            } else if (statDelta[i] < 0) {
                textColor = 0xFF0000;
                arrow = "降";
            } else {
                textColor = 0x03ACFF;
            }

            // Entry 4 goes to cells 38 and 39 with a percent sign. Entries 0 to 3 go to cells 16 -
            // i and 36 - i, so entry 0 uses 16 and 36 and entry 3 uses 13 and 33. Example:
            // stats[1] of 20 with a delta of -5 prints 15 in red.
            if (i == 4) {
                UiHelper.drawText(g, new StringBuffer().append(GameCanvas.hero.stats[statIndex] + statDelta[i]).append("%").toString(), 2, 38, 0, textColor, -1, 16 - i);
                UiHelper.drawText(g, arrow, 2, 39, 0, textColor, -1, 36 - i);
            } else {
                UiHelper.drawText(g, String.valueOf(GameCanvas.hero.stats[statIndex] + statDelta[i]), 2, 16 - i, 0, textColor, -1, 16 - i);
                UiHelper.drawText(g, arrow, 2, 36 - i, 0, textColor, -1, 36 - i);
            }
        }

        // Candidate rows start at cell 19. The row at absolute index 0 gets a fixed label, and
        // each later row shows the item name after a prefix.
        if (equipping) {
            int max = Math.min(assets.getRowCount(), assets.getItemCount());
            UiHelper.drawCursor(g, 2, 19 + assets.cursor, null);

            for (int i = 0; i < max; i++) {
                if (i + assets.scrollOffset == 0) {
                    UiHelper.drawText(g, "返回", 2, 19, 0, 0x03ACFF, -1, 19);
                } else {
                    Equipment item = assets.itemAt(i + assets.scrollOffset);
                    UiHelper.drawText(g, new StringBuffer().append("装备").append(item.getName()).toString(), 2, 19 + i, 0, 0x03ACFF, -1, 19);
                }
            }
        } else {
            UiHelper.drawCursor(g, 2, 19 + assets.cursor, null);
            Equipment item = null;

            // Overview rows take three cells each: the type label at 22 + 3i, the icon at 23 + 3i,
            // and the item name or an empty-slot label at 24 + 3i.
            for (int i = 0; i < assets.getRowCount(); i++) {
                UiHelper.drawText(g, equipTypeNames[i + assets.scrollOffset], 2, 22 + i * 3, 0, 0x03ACFF, -1, 22);
                item = assets.itemAt(i + assets.scrollOffset);
                if (item != null) {
                    UiHelper.drawText(g, item.getName(), 2, 24 + i * 3, 0, 0x03ACFF, -1, 24);
                    placeItemIcon(2, 23 + i * 3, item.getIconId());
                    GameCanvas.drawItemIcon(g, itemIcon);
                } else {
                    UiHelper.drawText(g, "未装备", 2, 24 + i * 3, 0, 0x03ACFF, -1, 24);
                }
            }
        }

        if (assets.getItemCount() > 0) {
            // The bar position is the menu index, the absolute selected row, not the cursor within
            // the visible rows.
            drawScrollBar(g, 2, 31, assets.getItemCount(), assets.getRowCount(), assets.getMenuIndex(), 0xFF0000);
        }

        if (assets.currentItem() != null) {
            UiHelper.drawText(g, assets.currentItem().getDescription(), 2, 18, 0x11, 0x03ACFF, -1, 19 + assets.getMenuIndex());
        }

        if (showingLevelLow) {
            DrawHelper.drawMessage(g, levelLowMessage, null, null, 0x03ACFF, 0);
        }
    }

    /**
     * Loads the hero's equipped gear and selects the first piece; a null result leaves the screen
     * inactive.
     */
    private static void enterStones() {
        gearList = GameCanvas.hero.getEquippedGear();
        if (gearList == null) {
            return;
        }
        gearIndex = 0;
        notEnoughGems = false;
        stoneSlotFull = false;
        refreshStoneInfo();
    }

    private static void updateStones() {
        // Four message flags are checked in turn, and each takes the whole frame until a key
        // dismisses it. After a success or a failure the info is rebuilt, because the gem count,
        // and on success the level, has changed.
        if (showingSuccess) {
            if (InputState.anyKeyPressed()) {
                refreshStoneInfo();
                showingSuccess = false;
            }
            return;
        }

        if (showingNoGems) {
            if (InputState.anyKeyPressed()) {
                showingNoGems = false;
            }
            return;
        }

        if (showingSlotFull) {
            if (InputState.anyKeyPressed()) {
                showingSlotFull = false;
            }
            return;
        }

        if (showingFailMessage) {
            if (InputState.anyKeyPressed()) {
                refreshStoneInfo();
                showingFailMessage = false;
            }
            return;
        }

        // Key 8192 is handled before the null check, so the screen can be left even when there is
        // no gear.
        if (InputState.pressed(8192)) {
            if (GameCanvas.last_scene == 15 || GameCanvas.last_scene == 16 || GameCanvas.last_scene == 18) {
                GameCanvas.setScene(16);
            } else {
                openScreen(0);
            }
        }

        if (gearList == null) {
            return;
        }

        if (InputState.pressed(20480)) {
            // Both blocking conditions were worked out in refreshStoneInfo, so they must be
            // refreshed whenever the selected gear or its level changes.
            if (stoneSlotFull) {
                showingSlotFull = true;
                return;
            }
            if (notEnoughGems) {
                showingNoGems = true;
                return;
            }

            // The roll is compared with the rate as a percentage: with a rate of 85, a roll of 85
            // succeeds and a roll of 86 fails.
            int roll = DrawHelper.random(1, 100);
            int upgradeLevel = gearList[gearIndex].getLevel() + 1;
            int successRate = gearList[gearIndex].getSuccessRate(upgradeLevel);
            if (roll <= successRate) {
                // The gear is unequipped before enhance() and equipped again afterwards. This way
                // the hero's stats lose the old level's bonus and gain the new one, instead of
                // adding both.
                GameCanvas.hero.unequipItem(gearList[gearIndex]);
                gearList[gearIndex].enhance();
                GameCanvas.hero.equipItem(gearList[gearIndex]);
                // The cost is for upgradeLevel, taken before enhance, so the charge matches the
                // level that was attempted and checked against the gem count in refreshStoneInfo.
                GameCanvas.hero.takeGems(0x1000 | gearList[gearIndex].getSlot(), gearList[gearIndex].getCost(upgradeLevel));
                showingSuccess = true;
            } else {
                // The gems for the attempt are charged through the same takeGems call whether the
                // upgrade succeeds or fails.
                GameCanvas.hero.takeGems(0x1000 | gearList[gearIndex].getSlot(), gearList[gearIndex].getCost(upgradeLevel));
                showingFailMessage = true;
                // Only the failure branch clears input here.
                InputState.clear();
            }
        } else if (gearList.length >= 2) {
            if (InputState.pressed(4)) {
                gearIndex--;
                if (gearIndex < 0) {
                    gearIndex = gearList.length - 1;
                }
                refreshStoneInfo();
            } else if (InputState.pressed(8)) {
                gearIndex++;
                if (gearIndex >= gearList.length) {
                    gearIndex = 0;
                }
                refreshStoneInfo();
            }
        }
    }

    /**
     * Draws the selected piece's icon and name, the info box from stoneInfo and the bonus line,
     * then any message whose flag is set.
     */
    private static void paintStones(Graphics g) {
        if (gearList == null) {
            return;
        }
        paintLayer(g, 4);

        SoundPlayer.play(Resources.bgmId);
        placeItemIcon(4, 14, gearList[gearIndex].getIconId());
        GameCanvas.drawItemIcon(g, itemIcon);
        UiHelper.drawText(g, gearName, 4, 13, 0x11, 0x03ACFF, -1, 13);

        short[] cell = UiHelper.getCellRect(4, 19);
        TextBox.drawText(g, stoneInfo, 0, cell[0] - UiHelper.originX, cell[1] - UiHelper.originY + 2, cell[2], cell[3], 0x11, 0x03ACFF, -1);
        UiHelper.drawText(g, stoneBonus, 4, 15, 0x11, 0x03ACFF, -1, 15);

        if (showingSuccess) {
            DrawHelper.drawMessage(g, successMessage, null, null, 0x03ACFF, 0);
        }
        if (showingNoGems) {
            DrawHelper.drawMessage(g, noGemsMessage, null, null, 0x03ACFF, 0);
        }
        if (showingSlotFull) {
            DrawHelper.drawMessage(g, slotFullMessage, null, null, 0x03ACFF, 0);
        }
        if (showingFailMessage) {
            DrawHelper.drawMessage(g, failMessage, null, null, 0x03ACFF, 0);
        }
    }

    /**
     * Builds the text for gearList[gearIndex] and sets the two flags checked before an inlay. A
     * full slot sets stoneSlotFull and returns early, leaving notEnoughGems at its previous value.
     */
    public static final void refreshStoneInfo() {
        if (gearList == null) {
            return;
        }
        UiHelper.selectedRow = -1;
        Equipment gear = gearList[gearIndex];
        gearName = gear.getName();

        if (gear.isSlotFull()) {
            stoneInfo = "装备插槽已满！";
            stoneBonus = " ";
            stoneSlotFull = true;
            return;
        }

        int upgradeLevel = gear.getLevel() + 1;
        short gearKind = gear.getKind();
        // Gear kind 0, kind 1 and every other kind each name a different gem.
        String gemName = "";
        if (gearKind == 0) {
            gemName = "力量石";
        } else if (gearKind == 1) {
            gemName = "金刚石";
        } else {
            gemName = "必杀石";
        }

        int requiredGems = gear.getCost(upgradeLevel);
        int ownedGems = GameCanvas.hero.countGems(gear);
        // notEnoughGems is true only when the cost for the next level exceeds the count from
        // countGems; an equal count passes.
        if (requiredGems > ownedGems) {
            notEnoughGems = true;
        } else {
            notEnoughGems = false;
        }

        // Rates are indexed by the next level, so the table covers levels 0..10. For example,
        // gear at level 2 shows the rate SUCCESS_RATES[3] = 85%.
        // The shown inlay count is level - 1 out of values[5] - 1, so gear at level 1 shows 0
        // inlaid.
        stoneInfo = new StringBuffer().append("有").append(gemName).append(ownedGems).append("&").append("已镶嵌宝石").append(gear.getLevel() - 1).append("/").append(gear.values[5] - 1).append("&").append("成功率：").append(gear.getSuccessRate(upgradeLevel)).append("%").toString();

        // The bonus shown is the one for the level the gear would reach, not its current level.
        short[] bonusStats = gear.getLevelStats((short) (gear.getLevel() + 1));
        // Entries 4, 5 and 6 of the level stats are read, and only the one that matches the gear
        // kind is shown.
        short attackBonus = bonusStats[4];
        short defenseBonus = bonusStats[5];
        short critChance = bonusStats[6];

        if (gearKind == 0) {
            stoneBonus = new StringBuffer().append("攻击 + ").append(attackBonus).toString();
        } else if (gearKind == 1) {
            stoneBonus = new StringBuffer().append("防御 + ").append(defenseBonus).toString();
        } else {
            stoneBonus = new StringBuffer().append("暴击 + ").append(critChance).append("%").toString();
        }

        // Reached only when the slot has room, so this clears a full-slot state left by a
        // previously selected piece.
        stoneSlotFull = false;
    }

    /**
     * Opens on tab 0 with menu 4 and both dialogs closed.
     */
    private static void enterBag() {
        selectingAmount = false;
        selectingAction = false;
        bagTab = 0;
        assets.setMenu(4, true);
    }

    private static void updateBag() {
        if (showingSellError) {
            if (InputState.anyKeyPressed()) {
                showingSellError = false;
            }
            return;
        }

        // In the amount dialog, keys 4 and 8 step amount with wrap-around: with 5 units held, 1
        // steps down to 5 and 5 steps up to 1. Each step ends the frame.
        if (selectingAmount) {
            if (InputState.pressed(4)) {
                if (amount > 1) {
                    amount--;
                    return;
                }
                amount = assets.currentItem().getQuantity();
                return;
            }

            if (InputState.pressed(8)) {
                if (amount < assets.currentItem().getQuantity()) {
                    amount++;
                    return;
                }
                amount = 1;
                return;
            }

            if (InputState.pressed(20480)) {
                // The units are removed and the payout added before refreshList; screenMode then
                // returns to 3 so taps hit the bag rows again.
                hero.removeItem(assets.currentItem(), amount);
                // The sale pays half the price, in integer division. For example, amount 3 at
                // price 51 pays 3*51/2 = 76.
                hero.gold += amount * assets.currentItem().getPrice() / 2;
                selectingAmount = false;
                screenMode = 3;
                assets.refreshList();
                return;
            }

            if (InputState.pressed(8192)) {
                selectingAmount = false;
                screenMode = 3;
            }
        } else {
            if (selectingAction) {
                // In the use-or-sell choice, key 1 or 2 toggles the choice, 20480 acts on it and
                // 8192 closes it. The method returns afterwards, so the tab keys below are not
                // read that frame.
                if (InputState.pressed(1) || InputState.pressed(2)) {
                    actionChoice = actionChoice == 0 ? 1 : 0;
                }

                if (InputState.pressed(20480)) {
                    switch (actionChoice) {
                        case 0:
                            selectingAction = false;
                            // The item is used through the hero, and the list is then reloaded
                            // because its count may have dropped.
                            GameCanvas.hero.useItem(assets.currentItem());
                            assets.refreshList();
                            screenMode = 3;
                            break;
                        case 1:
                            selectingAction = false;
                            // Items with no price cannot be sold, as in the other tabs.
                            if (assets.currentItem().getPrice() <= 0) {
                                showingSellError = true;
                                screenMode = 3;
                                break;
                            }
                            selectingAmount = true;
                            screenMode = 12;
                            amount = 1;
                            break;
                    }
                }

                if (InputState.pressed(8192)) {
                    selectingAction = false;
                    screenMode = 3;
                }
                return;
            }

            // isChanged is called for the list here, and its result is not used.
            assets.isChanged();
            int prevBagTab = bagTab;

            // Keys 4 and 8 cycle bagTab over 0 to 3 with wrap-around. When the tab changes, the
            // row selection is cleared and menu 4 + bagTab is loaded.
            if (InputState.pressed(4)) {
                if (bagTab > 0) {
                    bagTab--;
                } else {
                    bagTab = 3;
                }
            }

            if (InputState.pressed(8)) {
                if (bagTab < 3) {
                    bagTab++;
                } else {
                    bagTab = 0;
                }
            }

            if (prevBagTab != bagTab) {
                UiHelper.selectedRow = -1;
                switch (bagTab) {
                    case 0:
                        assets.setMenu(4, true);
                        break;
                    case 1:
                        assets.setMenu(5, true);
                        break;
                    case 2:
                        assets.setMenu(6, true);
                        break;
                    case 3:
                        assets.setMenu(7, true);
                        break;
                }
            }

            if (InputState.pressed(20480)) {
                // Key 20480 on an empty tab does nothing.
                if (assets.getItemCount() <= 0) {
                    return;
                }

                Equipment item = assets.currentItem();
                switch (bagTab) {
                    case 0:
                        selectingAction = true;
                        actionChoice = 0;
                        screenMode = 9;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // Items priced at zero or below show the sell error instead of the amount
                        // dialog.
                        if (item.getPrice() <= 0) {
                            showingSellError = true;
                            return;
                        }
                        selectingAmount = true;
                        screenMode = 12;
                        amount = 1;
                        break;
                }
            }

            if (InputState.pressed(8192)) {
                openScreen(0);
            }
        }
    }

    /**
     * Cell 5 + bagTab of layer 3 gets its own position only while layer 3 is painted and is set
     * back to -1 right after, so the current tab's cell has a position only during that draw.
     */
    private static void paintBag(Graphics g) {
        int currentLayer = 5 + bagTab;
        UiHelper.setCellX(3, currentLayer, UiHelper.getCellX(3, currentLayer));
        UiHelper.setCellY(3, currentLayer, UiHelper.getCellY(3, currentLayer));
        paintLayer(g, 3);
        UiHelper.setCellX(3, currentLayer, (short) -1);
        UiHelper.setCellY(3, currentLayer, (short) -1);

        // Rows use three cells each: the icon at 29 + 3i, the name at 30 + 3i and the quantity at
        // 31 + 3i.
        int max = Math.min(assets.getItemCount(), assets.getRowCount());
        Equipment currentItem = null;
        UiHelper.drawCursor(g, 3, 25 + assets.cursor, null);

        for (int i = 0; i < max; i++) {
            currentItem = assets.itemAt(i + assets.scrollOffset);
            UiHelper.drawText(g, currentItem.getName(), 3, 30 + i * 3, 0, 0x03ACFF, -1, 30);
            UiHelper.drawText(g, String.valueOf(currentItem.getQuantity()), 3, 31 + i * 3, 0, 0x03ACFF, -1, 31);
            placeItemIcon(3, 29 + i * 3, currentItem.getIconId());
            GameCanvas.drawItemIcon(g, itemIcon);
        }

        if (assets.currentItem() != null) {
            UiHelper.drawText(g, assets.currentItem().getDescription(), 3, 21, 17, 0x03ACFF, -1, assets.getMenuIndex());
        }
        if (assets.getItemCount() > 0) {
            drawScrollBar(g, 3, 42, assets.getItemCount(), assets.getRowCount(), assets.getMenuIndex(), 0xFF0000);
        }

        if (selectingAction) {
            // The same temporary position trick highlights the chosen use or sell option.
            UiHelper.setCellX(9, 2 + actionChoice, UiHelper.getCellX(9, 2 + actionChoice));
            UiHelper.setCellY(9, 2 + actionChoice, UiHelper.getCellY(9, 2 + actionChoice));
            paintLayer(g, 9);
            UiHelper.setCellX(9, 2 + actionChoice, (short) -1);
            UiHelper.setCellY(9, 2 + actionChoice, (short) -1);
        } else if (selectingAmount) {
            paintLayer(g, 12);
            UiHelper.drawText(g, sellLabel, 12, 5, 17, 0x03ACFF, -1, 5);
            UiHelper.drawText(g, assets.currentItem().getName(), 12, 7, 17, 0x03ACFF, -1, 7);
            UiHelper.drawText(g, String.valueOf(amount), 12, 4, 17, 0x03ACFF, -1, 4);
            // The payout shown is amount times price halved with integer division, the same value
            // the sale adds in updateBag.
            UiHelper.drawText(g, String.valueOf(amount * assets.currentItem().getPrice() / 2), 12, 6, 17, 0x03ACFF, -1, 6);
        }

        if (showingSellError) {
            DrawHelper.drawMessage(g, sellErrorMessage, null, null, 0x03ACFF, 0);
        }
    }

    /**
     * Opens menu 10 and clears input so key state from the screen that opened it does not reach
     * updateSkill.
     */
    private static void enterSkill() {
        assets.setMenu(10, true);
        InputState.clear();
    }

    private static void updateSkill() {
        Hero player = GameCanvas.hero;

        // While the no-points or maximum message is up, only the dismiss block at the end runs.
        if (!showingNoSkill && !showingMaxSkill) {
            // Any key closes the level-up message here, and the list is reloaded because an item
            // may have been replaced.
            if (showingSkillUp && InputState.anyKeyPressed()) {
                showingMaxSkill = false;
                showingNoSkill = false;
                showingSkillUp = false;
                InputState.clear();
                assets.refreshList();
            }

            assets.isChanged();
            if (InputState.pressed(8192)) {
                if (GameCanvas.last_scene == 15 || GameCanvas.last_scene == 16 || GameCanvas.last_scene == 18) {
                    GameCanvas.setScene(16);
                } else {
                    openScreen(0);
                }
                return;
            }

            // The held state also counts, so points can be spent on consecutive frames while the
            // key stays down, until a message flag stops it.
            if ((InputState.pressed(20480) || InputState.isHeld(20480)) && assets.currentItem() != null) {
                // stats[36] is the point pool shown by paintSkill; at zero or below, nothing is
                // spent.
                if (player.stats[36] <= 0) {
                    showingNoSkill = true;
                    return;
                }

                if (assets.currentItem().getFreeSlots() < 0) {
                    showingMaxSkill = true;
                    return;
                }

                // The cap is column 6 of the StoneTable row for this item's id. Example: with a
                // cap of 3 and values[4] at 2, one press spends a point, raises values[4] to 3 and
                // replaces the item.
                short maxLevel = StoneTable.rows[assets.currentItem().getId()][6];
                player.stats[36]--;
                assets.currentItem().values[4]++;
                if (assets.currentItem().values[4] >= maxLevel) {
                    // The replacement comes from column 2 of the same row, and every hero item
                    // slot that holds the current object is overwritten with it.
                    Equipment newEquip = Equipment.create((short) 2, StoneTable.rows[assets.currentItem().getId()][2]);
                    for (int i = 0; i < player.items.length; i++) {
                        if (player.items[i] == assets.currentItem()) {
                            player.items[i] = newEquip;
                        }
                    }
                    showingSkillUp = true;
                    InputState.clear();
                }
            }
            return;
        }

        if (InputState.anyKeyPressed()) {
            showingMaxSkill = false;
            showingNoSkill = false;
            showingSkillUp = false;
            InputState.clear();
        }
    }

    /**
     * Draws the point pool, then one row per visible item with a gold progress bar behind its name
     * and level.
     */
    private static void paintSkill(Graphics g) {
        paintLayer(g, 5);
        UiHelper.drawText(g, String.valueOf(hero.stats[36]), 5, 15, 0x11, 0x03ACFF, -1, 15);
        UiHelper.drawCursor(g, 5, 8 + assets.cursor, new short[]{0, 0});

        for (int i = 0; i < Math.min(assets.getRowCount(), assets.getItemCount()); i++) {
            short[] cell = UiHelper.getCellRect(5, 11 + i);
            Rect bounds = new Rect(cell[0] - UiHelper.originX, cell[1] - UiHelper.originY + 2, cell[2], cell[3]);
            short maxLevel = StoneTable.rows[assets.itemAt(i + assets.scrollOffset).getId()][6];
            short currentLevel = assets.itemAt(i + assets.scrollOffset).values[4];

            // The bar width is the cell width times the current level over the cap, e.g. 100 * 2 /
            // 5 = 40. A cap of zero skips the bar, which also avoids dividing by zero.
            if (maxLevel > 0) {
                int fillWidth = cell[2] * currentLevel / maxLevel;
                g.setClip(0, 0, 360, 360);
                g.setColor(0xFFCB00);
                g.fillRoundRect(cell[0] - UiHelper.originX, cell[1] - UiHelper.originY + 1, fillWidth, cell[3] - 2, 3, 3);
            }

            // The last argument is 0 for the cursor row and 1 for the others.
            UiHelper.drawTextInRect(g, new StringBuffer().append(assets.itemAt(i + assets.scrollOffset).getName()).append(" ").append(currentLevel).append("/").append(maxLevel).toString(), bounds, 0x03ACFF, -1, i == assets.cursor ? 0 : 1);
        }

        if (assets.currentItem() != null) {
            UiHelper.drawText(g, assets.currentItem().getDescription(), 5, 6, 0x11, 0x03ACFF, -1, assets.getMenuIndex());
        }

        if (GameCanvas.hero.stats[37] == 0) {
            paintLayer(g, 14);
        } else {
            paintLayer(g, 15);
        }

        // At most one message is drawn; level-up takes precedence over the other two.
        if (showingSkillUp) {
            DrawHelper.drawMessage(g, skillUpMessage, null, null, 0x03ACFF, 0);
        } else if (showingNoSkill) {
            DrawHelper.drawMessage(g, noSkillMessage, null, null, 0x03ACFF, 0);
        } else if (showingMaxSkill) {
            DrawHelper.drawMessage(g, maxSkillMessage, null, null, 0x03ACFF, 0);
        }
    }

    public static final void setTab(byte newTab) {
        tab = newTab;
    }

    public static final byte getTab() {
        return tab;
    }

    /**
     * Puts the shop back in mode 0 with no dialog or message and loads menu 8; openScreen(11)
     * calls this every time the shop is entered.
     */
    public static final void resetShop() {
        showingBuyFail = false;
        showingBuySuccess = false;
        buyCount = 0;
        buyingAmount = false;
        tradeMode = 0;
        assets.setMenu(8, true);
    }

    public static final void refreshShop() {
        // Reloads the shop items; it is called before each exit from the shop.
        assets.reloadItems();
    }

    public static final void updateShop() {
        // The success message takes input until any key is pressed. With the money message up,
        // 20480 reloads the items and leaves for scene 4, while 8192 only closes the message.
        if (showingBuySuccess) {
            if (InputState.anyKeyPressed()) {
                showingBuySuccess = false;
            }
            return;
        }
        if (showingBuyFail) {
            if (InputState.pressed(20480)) {
                GameCanvas.setScene(4);
                refreshShop();
                showingBuyFail = false;
                return;
            }
            if (InputState.pressed(8192)) {
                showingBuyFail = false;
            }
            return;
        }
        if (buyingAmount) {
            // Key 4 lowers buyCount, never below 1, and key 8 raises it with no upper bound. The
            // total is recomputed from the current count every frame.
            if (InputState.pressed(4)) {
                if (buyCount > 1) {
                    buyCount--;
                }
            }
            if (InputState.pressed(8)) {
                buyCount++;
            }

            int totalCost = assets.currentItem().getPrice() * buyCount;

            if (InputState.pressed(20480)) {
                // Example: price 30 and count 3 make 90. With 80 gold the money message opens and
                // nothing is bought; with 90 gold the purchase goes through and leaves 0.
                if (totalCost > hero.gold) {
                    showingBuyFail = true;
                    return;
                }
                buyingAmount = false;
                showingBuySuccess = true;
                System.out.println(new StringBuffer().append("curList.curItem()=").append(assets.currentItem().getId()).append(":::").append(assets.currentItem().getName()).append("::").append(assets.currentItem().getDescription()).toString());
                // Gold is taken once for the whole total, and buyItem then runs once per unit.
                hero.addGold(-totalCost);

                for (int i = 0; i < buyCount; i++) {
                    hero.buyItem(assets.currentItem());
                }
                screenMode = 11;
            }

            if (InputState.pressed(8192)) {
                buyingAmount = false;
                screenMode = 11;
                buyCount = 0;
            }
        } else {
            // Keys 4 and 8 flip tradeMode and reload the list; on other frames isChanged is called
            // instead.
            if (!InputState.pressed(4) && !InputState.pressed(8)) {
                assets.isChanged();
            } else {
                tradeMode = tradeMode == 0 ? 1 : 0;
                assets.setMenu(tradeMode == 0 ? 8 : 9, true);
            }

            // Leaving reloads the items first, then returns to scene 16 when that was the previous
            // scene and to scene 4 otherwise.
            if (InputState.pressed(8192) || InputState.pressed(16)) {
                if (GameCanvas.last_scene == 16) {
                    refreshShop();
                    GameCanvas.setScene(GameCanvas.last_scene);
                } else {
                    refreshShop();
                    GameCanvas.setScene(4);
                }
            }

            // The amount dialog opens at one unit and switches taps to the dialog's rectangles in
            // row 12.
            if (InputState.pressed(20480)) {
                buyCount = 1;
                buyingAmount = true;
                screenMode = 12;
            }
        }
    }

    public static final void paintShop(Graphics g) {
        // Draws the mode cursor on cell 10 or 11, the gold total, and up to getRowCount items with
        // icon, name and price. The scroll bar and the selected description follow, and the buy
        // dialog and messages are drawn on top.
        paintLayer(g, 11);
        UiHelper.drawCursor(g, 11, 10 + tradeMode, new short[]{0, 0});
        UiHelper.drawCell(g, 11, 14);
        UiHelper.drawCell(g, 11, 16);
        UiHelper.drawText(g, String.valueOf(hero.gold), 11, 28, 17, 0x03ACFF, -1, 28);

        int max = Math.min(assets.getRowCount(), assets.getItemCount());
        UiHelper.drawCursor(g, 11, 23 + assets.cursor, new short[]{0, 0});
        Equipment currentItem = null;

        for (int i = 0; i < max; i++) {
            currentItem = assets.itemAt(i + assets.scrollOffset);
            UiHelper.drawText(g, currentItem.getName(), 11, 31 + i * 2, 0, 0x03ACFF, -1, 37);
            placeItemIcon(11, 30 + i * 2, currentItem.getIconId());
            GameCanvas.drawItemIcon(g, itemIcon);

            short[] cell = UiHelper.getCellRect(11, 40 + i);
            // Prices use the digit images from GameCanvas.goldNum, placed relative to the
            // bottom-right corner of cell 40 + i.
            DrawHelper.drawDigits(g, GameCanvas.goldNum, String.valueOf(currentItem.getPrice()), cell[0] + cell[2] + 60, cell[1] + cell[3] + 71, 40, 10);
        }

        if (assets.getItemCount() > 0) {
            drawScrollBar(g, 11, 29, assets.getItemCount(), assets.getRowCount(), assets.getMenuIndex(), 0xFF0000);
        }
        if (assets.currentItem() != null) {
            UiHelper.drawText(g, assets.currentItem().getDescription(), 11, 19, 17, 0x03ACFF, -1, assets.getMenuIndex());
        }

        if (buyingAmount) {
            paintLayer(g, 12);
            UiHelper.drawText(g, "购买", 12, 5, 17, 0x03ACFF, -1, 5);
            UiHelper.drawText(g, assets.currentItem().getName(), 12, 7, 17, 0x03ACFF, -1, 7);
            UiHelper.drawText(g, String.valueOf(buyCount), 12, 4, 17, 0x03ACFF, -1, 4);
            UiHelper.drawText(g, String.valueOf(assets.currentItem().getPrice() * buyCount), 12, 6, 17, 0x03ACFF, -1, 6);
        }

        if (showingBuySuccess) {
            DrawHelper.drawMessage(g, buySuccessMessage, null, null, 0x03ACFF, 0);
        } else if (showingBuyFail) {
            DrawHelper.drawMessage(g, notEnoughMoneyMessage, null, null, 0x03ACFF, 0);
        }
    }

    /**
     * Turns a tap into state changes or key presses on the canvas, so taps reuse the key handling
     * in the update methods. Modal messages are handled first, and the screen branches run only
     * when no message is up.
     */
    public static final void handlePointer(int x, int y) {
        int buttonIndex = -1;

        // Any tap closes the purchase success message and ends handling.
        if (showingBuySuccess) {
            showingBuySuccess = false;
            return;
        }

        if (showingBuyFail) {
            // With the money message up, a tap inside this rectangle forwards key 20480, reloads
            // the items and leaves for scene 4; taps elsewhere do nothing.
            if (GameCanvas.hitTestRect(x, y, new short[]{150, 118, 492, 254})) {
                canvas.keyPressed(20480);
                GameCanvas.setScene(4);
                refreshShop();
                showingBuyFail = false;
            }
        } else if (showingSellError || showingSlotFull || showingSuccess || showingBuySuccess || showingNoSkill || showingSkillUp || showingMaxSkill || showingLevelLow) {
            // Messages that only need dismissing forward key 5.
            canvas.keyPressed(5);
        } else if (showingFailMessage || showingNoGems || showingBuyFail) {
            // The gem failure and no-gems messages use the two rectangles in row 18, which forward
            // key 6 or 7.
            if (GameCanvas.hitTestRect(x, y, buttonRects[18][0])) {
                canvas.keyPressed(6);
            } else if (GameCanvas.hitTestRect(x, y, buttonRects[18][1])) {
                canvas.keyPressed(7);
            }
        } else {
            if (screenMode != 0) {
                // On screens other than 0, the two soft-key rectangles in row 19 are tested first,
                // and a hit ends handling.
                if (GameCanvas.hitTestRect(x, y, buttonRects[19][0])) {
                    canvas.keyPressed(6);
                    return;
                }
                if (GameCanvas.hitTestRect(x, y, buttonRects[19][1])) {
                    canvas.keyPressed(7);
                    return;
                }
            } else {
                // On screen 0, the bottom band forwards key 48 and the two corners forward keys 6
                // and 7.
                if (GameCanvas.hitTestRect(x, y, new short[]{246, 325, 394, 360})) {
                    canvas.keyPressed(48);
                }
                if (GameCanvas.hitTestRect(x, y, new short[]{140, 300, 192, 330})) {
                    canvas.keyPressed(6);
                }
                if (GameCanvas.hitTestRect(x, y, new short[]{459, 300, 502, 330})) {
                    canvas.keyPressed(7);
                }
                // Each of the six icons selects its entry on the first tap, and a tap on the entry
                // already selected forwards key 6. Example: with entry 2 selected, tapping the
                // fourth icon sets 3, and tapping it again forwards 6.
                if (DrawHelper.contains(x, y, new short[]{233, 212, 257, 253})) {
                    if (selectedIndex == 0) {
                        canvas.keyPressed(6);
                    } else {
                        selectedIndex = 0;
                    }
                }
                if (DrawHelper.contains(x, y, new short[]{263, 212, 287, 253})) {
                    if (selectedIndex == 1) {
                        canvas.keyPressed(6);
                    } else {
                        selectedIndex = 1;
                    }
                }
                if (DrawHelper.contains(x, y, new short[]{293, 213, 317, 253})) {
                    if (selectedIndex == 2) {
                        canvas.keyPressed(6);
                    } else {
                        selectedIndex = 2;
                    }
                }
                if (DrawHelper.contains(x, y, new short[]{323, 213, 347, 253})) {
                    if (selectedIndex == 3) {
                        canvas.keyPressed(6);
                    } else {
                        selectedIndex = 3;
                    }
                }
                if (DrawHelper.contains(x, y, new short[]{353, 213, 377, 253})) {
                    if (selectedIndex == 4) {
                        canvas.keyPressed(6);
                    } else {
                        selectedIndex = 4;
                    }
                }
                if (DrawHelper.contains(x, y, new short[]{383, 213, 407, 253})) {
                    if (selectedIndex == 5) {
                        canvas.keyPressed(6);
                    } else {
                        selectedIndex = 5;
                    }
                }
            }

            buttonIndex = findHitButton(x, y, buttonRects[screenMode]);

            // Screens 2, 3, 6, 11 and 12 enter the switch even without a hit, because their scroll
            // arrows and plus and minus areas are tested by hand and are not in buttonRects.
            if (buttonIndex >= 0 || screenMode == 11 || screenMode == 12 || screenMode == 2 || screenMode == 3 || screenMode == 6) {
                switch (screenMode) {
                    case 1:
                        break;
                    case 2:
                        if (GameCanvas.hitTestRect(x, y, new short[]{387, 150, 402, 165})) {
                            canvas.keyPressed(1);
                        } else if (GameCanvas.hitTestRect(x, y, new short[]{387, 197, 402, 214})) {
                            canvas.keyPressed(2);
                        }

                        // A tap on the row under the cursor forwards key 5, and any other tap
                        // selects that row. The preview is then recomputed for the current item.
                        if (buttonIndex == assets.cursor) {
                            canvas.keyPressed(5);
                        } else {
                            assets.selectItem(buttonIndex);
                        }
                        updateStatDelta(assets.currentItem());
                        break;
                    case 3:
                        if (GameCanvas.hitTestRect(x, y, new short[]{387, 119, 402, 136})) {
                            canvas.keyPressed(1);
                        } else if (GameCanvas.hitTestRect(x, y, new short[]{387, 197, 402, 214})) {
                            canvas.keyPressed(2);
                        }

                        // Tab ids start at 100. The tab switches the bag sub-list exactly as
                        // left and right do in updateBag.
                        if (buttonIndex >= 100) {
                            bagTab = buttonIndex - 100;
                            switch (bagTab) {
                                case 0:
                                    assets.setMenu(4, true);
                                    break;
                                case 1:
                                    assets.setMenu(5, true);
                                    break;
                                case 2:
                                    assets.setMenu(6, true);
                                    break;
                                case 3:
                                    assets.setMenu(7, true);
                                    break;
                            }
                        } else {
                            // Row taps work as they do on the equipment screen.
                            if (buttonIndex == assets.cursor) {
                                canvas.keyPressed(5);
                            } else {
                                assets.selectItem(buttonIndex);
                            }
                        }
                        break;
                    case 4:
                        // Both rectangles in row 4 carry id 0, so they are told apart by testing
                        // each one directly: the first forwards key 3 and the second key 4.
                        if (GameCanvas.hitTestRect(x, y, buttonRects[4][0])) {
                            canvas.keyPressed(3);
                        } else if (GameCanvas.hitTestRect(x, y, buttonRects[4][1])) {
                            canvas.keyPressed(4);
                        }
                        break;
                    case 5:
                        // Here the tapped row is compared with the menu index rather than the
                        // cursor, and the row is also selected in UiHelper before returning.
                        if (assets.getMenuIndex() == buttonIndex) {
                            canvas.keyPressed(5);
                        } else {
                            assets.selectItem(buttonIndex);
                        }
                        UiHelper.selectRow(assets.getMenuIndex());
                        return;
                    case 6:
                        if (GameCanvas.hitTestRect(x, y, new short[]{380, 96, 402, 114})) {
                            canvas.keyPressed(1);
                        } else if (GameCanvas.hitTestRect(x, y, new short[]{380, 171, 402, 186})) {
                            canvas.keyPressed(2);
                        }

                        // A row tap moves listCursor straight to that visible row, so the selected
                        // quest becomes listScroll + buttonIndex.
                        if (buttonIndex >= 0 && listCursor != buttonIndex) {
                            listCursor = buttonIndex;
                            UiHelper.selectRow(listCursor + listScroll);
                        }
                        break;
                    case 9:
                        // In the use-or-sell choice, ids 0 and 1 match actionChoice, and tapping
                        // the option already chosen forwards key 5.
                        if (actionChoice == buttonIndex) {
                            canvas.keyPressed(5);
                        } else {
                            actionChoice = buttonIndex;
                        }
                        break;
                    case 11:
                        if (GameCanvas.hitTestRect(x, y, new short[]{387, 119, 402, 136})) {
                            canvas.keyPressed(1);
                        } else if (GameCanvas.hitTestRect(x, y, new short[]{387, 197, 402, 214})) {
                            canvas.keyPressed(2);
                        }

                        // In row 11 the left tab carries id 101 and the right one 100, so a tap on
                        // the left tab sets tradeMode 1 and loads menu 9.
                        if (buttonIndex >= 100) {
                            tradeMode = buttonIndex - 100;
                            assets.setMenu(tradeMode == 0 ? 8 : 9, true);
                        } else {
                            if (buttonIndex == assets.cursor) {
                                canvas.keyPressed(5);
                            } else {
                                assets.selectItem(buttonIndex);
                            }
                        }
                        break;
                    case 12:
                        // The minus area forwards key 52 and lowers buyCount here, not below 1;
                        // the plus area forwards key 8 and raises it. The last two rectangles of
                        // row 12 forward keys 6 and 7.
                        if (GameCanvas.hitTestRect(x, y, new short[]{277, 172, 310, 198})) {
                            canvas.keyPressed(52);
                            if (buyCount > 1) {
                                buyCount--;
                            }
                            return;
                        }
                        if (GameCanvas.hitTestRect(x, y, new short[]{330, 172, 361, 198})) {
                            canvas.keyPressed(8);
                            buyCount++;
                        }

                        if (GameCanvas.hitTestRect(x, y, buttonRects[12][2])) {
                            canvas.keyPressed(6);
                        }
                        if (GameCanvas.hitTestRect(x, y, buttonRects[12][3])) {
                            canvas.keyPressed(7);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns the id in column 4 of the first rectangle, in array order, that the tap hits, or -1
     * when nothing is hit or the array is null or empty. Where rectangles share an edge, such as y
     * 160 in row 2, a tap that both accept gives the earlier id.
     */
    public static final int findHitButton(int x, int y, short[][] rects) {
        short result = -1;
        if (rects == null || rects.length <= 0) {
            return -1;
        }
        for (int i = 0; i < rects.length; i++) {
            if (GameCanvas.hitTestRect(x, y, rects[i])) {
                result = rects[i][4];
                break;
            }
        }
        return result;
    }
}
