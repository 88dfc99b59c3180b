import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMath extends MIDlet
{

    public static final int[] blockSizes = { 6, 16, 20, 16, 4, 6, 2, 2 };

    public static Object lockA = new Object();
    public static Object renderLock = new Object();

    public static Screen currentScreen;

    public static boolean dirty;
    public static int spriteCount;

    /**
     * These are used as bit masks on slotFlags. MODE_GAME shows two slots, and MODE_PAUSE allows
     * editing. They are not final, so reassigning them changes every test below.
     */
    public static int MODE_GAME = 1;
    public static int MODE_PAUSE = 2;

    private static int focusedIndex = -1;

    private static boolean confirmPending;

    public static int viewX;
    private static int[] buffer64 = new int[64];
    private static int bufPos;

    public static int anchorY;
    public static int[] menuItems;

    public static int dirtyY;
    public static int dirtyWidth;

    public static int bonusTime;
    public static int actionCount;

    public static final byte[] animPhases = new byte[]
            {
                    0, 1, 2, 3,  4, 0, 1, 2,   3, 4, 0, 1,   2, 3, 4, 0
            };

    public static final byte[] cellCodes = new byte[]
            {
                    0x41, ':', 'O', 'E', 'H', 'A', '<', 0x39,
                    'G', ';', 'F', 'E', 'B', 'C', 'P', '4'
            };

    public static final byte[] animFrames=new byte[]
            {
                    0, 1, 2, 3,   4, 5, 0, 1,    2, 3, 4, 5,    0, 1, 2,  3
            };

    public static final int[] animSpeeds=new int[]
            {
                    3, 6, 5, 6,   6, 5, 6, 3,    5, 6, 6, 5,    5, 6, 5, 6
            };

    public static int columnBase;
    public static int contentHeight;
    public static String[] hintTexts;
    public static Random random2=new Random();

    private static boolean aReady;
    private static Track activeScene;
    private static int fadeLevel;
    private static int[] colorBuf;

    public static Random rngB=new Random();

    private static int activeSlots[] = new int[1];
    private static int flagsTemp;
    private static final int[] pressTimes = new int[8];
    public static final int[] handleSlots = new int[8];

    private static Track activeDialog;
    private static int activeDialogId;
    private static final int[] colorPair= {0x00000000, 0x00FFFFFF};

    public static int kindFourth=2;

    private static int hudA;
    private static int hudB;
    private static int columnCount2;
    private static int hudD;
    private static int[] columnAligns;
    private static int[] columnOffsets;
    private static int[] columnWidthsCalc;
    private static String[] headerTexts;
    private static String[][] cellText;
    private static int[] hudOrder;

    private static boolean hudVisible;

    private static int[] slotValues = new int[2];
    private static int slotFlags;
    private static int[] slotTimers = new int[2];
    private static int selectedSlot;

    public static int defaultStyle = 1;

    private static String[] choiceTitles, choicePrompts;
    private static int choiceIndex2;
    private static int scrollTarget, scrollPos;
    private static int dialogStyle;
    private static boolean scrollable;

    private static int menuStyle;
    private static int fadeTimer;

    private static final void computeColumnWidths()
    {
        final int FONT_ID = 0x0029;
        int font = loadFont( FONT_ID );
        int h = getFontHeight( font );

        // Visible row count: the height left after the header strip (2 + h + 1 + 1) and a 2-pixel
        // bottom margin, divided by the row pitch h + 1. For example, 200 pixels with h = 12 gives
        // (200 - 16 - 2) / 13 = 14 rows.
        hudB =
                ( remainingWidth()
                - ( 2 + h + 1 + 1 )
                - 2 )
                / ( h + 1 );

        final int WIDTH_WITH_ARROWS = 225;
        final int WIDTH_FULLSCREEN  = 232;
        // The narrower total applies only when rows overflow, which leaves x 233 onward free for
        // the gauge that drawTable draws in that same case.
        int targetSum = ( hudD > hudB ) ? WIDTH_WITH_ARROWS
                : WIDTH_FULLSCREEN;

        for ( int col = 0; col < columnCount2; col++ )
        {
            columnWidthsCalc[ col ] = 4 + measureString( font, headerTexts[ col ] );
            for ( int row = 0; row < hudD; row++ )
            {
                if ( cellText[ row ][ col ] != null )
                {
                    columnWidthsCalc[ col ] = Math.max(
                            columnWidthsCalc[ col ],
                            4 + measureString( font, cellText[ row ][ col ] ) );
                }
            }
        }

        // the second column takes up whatever width is left over
        if ( columnCount2 > 1 )
        {
            int sum = 0;
            for ( int col = columnCount2; --col >= 0; )
            {
                sum += columnWidthsCalc[ col ];
            }
            // Column 1 absorbs the difference to the target total. If the content is wider than
            // the target, column 1 shrinks by the excess.
            columnWidthsCalc[ 1 ] += targetSum - sum;
        }
        columnOffsets[ 0 ] = 0;
        for ( int col = 1; col < columnCount2; col++ )
        {
            columnOffsets[ col ] = columnOffsets[ col - 1 ] + columnWidthsCalc[ col - 1 ];
        }

        // This is a recompute request flag. drawTable calls this method only while it is true, so
        // clearing it keeps the widths until the table contents change.
        hudVisible = false;
    }

    private static final void drawCell( Graphics g, String txt, int x, int y,
                                  int colW, int rowH,
                                  int align, int font, int col )
    {
        final int ICON_NONE = -1;
        int txtY = y;
        int txtX;
        int anchor;

        // Bit 8 of the alignment means right-aligned. Otherwise the text is left-aligned. Either
        // way there is a 2-pixel inset from the cell edge.
        if ( (align & 8) != 0 )
        {
            txtX = x + colW - 2;
            anchor = Graphics.TOP | Graphics.RIGHT;
        }
        else
        {
            txtX = x + 2;
            anchor = Graphics.TOP | Graphics.LEFT;
        }

        int icon = ICON_NONE;
        // Only these exact one-letter texts are replaced by a tile from set 12, centred in the
        // cell. The colour and alignment arguments are then unused.
        if ( txt.equals( "P" ) ) icon = 13;
        else if ( txt.equals( "W" ) ) icon = 16;
        else if ( txt.equals( "L" ) ) icon = 17;
        else if ( txt.equals( "T" ) ) icon = 18;

        if ( icon != ICON_NONE )
        {
            int itemSet = ensureTiles( 12 );
            int w = tileWidth( itemSet ),
                    h = tileHeight( itemSet );

            drawTile( itemSet, g, icon, x + ( colW - w ) / 2,
                    y + ( rowH - h ) / 2 );
        }
        else
        {
            g.setColor( col );
            drawFontString( font, g, txt, txtX, txtY, anchor );
        }
    }

    private static final void drawRows( Graphics g, int startX, int startY )
    {
        final int FONT_ID = 0x0029;
        int font = loadFont( FONT_ID );
        final int LINE_H  = getFontHeight( font ) + 1;

        int y = startY;
        int endRow  = Math.min( hudD, hudA + hudB );

        for ( int r = hudA; r < endRow; r++ )
        {
            for ( int c = 0; c < columnCount2; c++ )
            {
                int cellX = startX + columnOffsets[ c ];
                int cellW = columnWidthsCalc[ c ];

                // hudOrder values must be 0 or 1, because they index the two-entry colorPair.
                int col = colorPair[ hudOrder[ r ] ];

                // Rows with order 0 colour every column except the first two and the last in
                // green.
                if ( ( hudOrder[ r ] == 0) && ( ( c > 1 ) && ( c < columnCount2-1) ) )
                {
                    col=0x3B6800;
                }

                if ( cellText[ r ][ c ] != null )
                {
                    drawCell( g, cellText[ r ][ c ],
                            cellX,  y,
                            cellW,  LINE_H - 1,
                            columnAligns[ c ],
                            font, col );
                }
            }

            // Each row is LINE_H - 1 pixels of text plus a 1-pixel separator line, so rows advance
            // by exactly LINE_H.
            y += LINE_H - 1;
            g.setColor( 0x63AD00 );
            g.drawLine( 0, y, 239, y );
            y++;
        }
    }
    private static void drawTable( int dummy, javax.microedition.lcdui.Graphics g )
    {
        final int FONT_ID = 0x0029;
        int font = loadFont( FONT_ID );
        int h = getFontHeight( font );
        final int LINE_H  = h + 1;

        if ( hudVisible ) computeColumnWidths();

        int headerH  = 2 + h + 1 + 1,
                rowsH    = minInt( hudD, hudB ) * LINE_H,
                panelH   = headerH + rowsH + 2,
                panelY   = focusedMenuValue() + ( remainingWidth() - panelH ) / 2;

        drawPanel( g, 0, panelY, 240, panelH );
        g.setColor( 0x63AD00 );
        g.drawLine( 0, panelY, 239, panelY );
        g.fillRect( 0, panelY + 2, 239, h );
        g.drawLine( 0, panelY + 2 + h + 1,
                239, panelY + 2 + h + 1 );

        for ( int c = 0; c < columnCount2; c++ )
        {
            int cx = 4 + columnOffsets[ c ];
            drawCell( g, headerTexts[ c ],
                    cx, panelY + 2,
                    columnWidthsCalc[ c ], h,
                    columnAligns[ c ], font, 0 );
        }

        drawRows( g, 4, panelY + headerH );

        if ( hudD > hudB )
        {
            drawGauge( g, 233, panelY + headerH+1, 7,
                    rowsH - 3,
                    ( hudA << 16 ) / hudD,
                    ( (hudA + hudB) << 16 ) / hudD );
        }
    }

    private static void setTopRow( int top )
    {
        final int h = getFontHeight( loadFont( 0x0029 ) );

        hudB =
                ( remainingWidth() -
                        ( 2 + h
                                + 1 + 1
                        )
                        - 2
                ) / ( h + 1 );

        // The top row stays within 0 to rows minus visible rows. When everything fits, the upper
        // bound is 0, so the table is pinned to the top.
        hudA = clampInt( top, 0, Math.max( hudD - hudB, 0 ) );
    }

    private static void scrollByInput()
    {
        // Only an exact key state of 1 or 2 scrolls. Any combined state leaves the top row
        // unchanged.
        int delta = ( GameCanvas.keys == 1 ) ?
                -1 :
                ( GameCanvas.keys == 2 ) ?
                        +1 :
                        0;
        // Clamping keeps the top row valid even when all rows fit, in which case it stays 0.
        hudA = clampInt( hudA + delta, 0, Math.max( hudD - hudB, 0 ) );
    }

    private static int allocateSlot(int slotB, int slotA)
    {
        // All slot state lives in shared statics, so allocating another slot resets whatever slot
        // was open before.
        final int SLOT_SIZE=5;

        int slot=allocSlot(SLOT_SIZE);

        handleSlots[slot]=slotB;
        slotFlags=slotA;
        slotTimers[0] = slotTimers[1] = 0;
        selectedSlot=0;
        slotValues[0]=slotValues[1]=0;

        return slot;
    }

    private static int getSlotValue( int index )    { return slotValues[ index ];   }

    private static void setSlotValues( int v0, int v1 )
    {
        slotValues[ 0 ] = v0;
        slotValues[ 1 ] = v1;
    }

    private static void drawMenu(Graphics g)
    {
        final int FONT_ID = 0x0029;
        int font = loadFont(FONT_ID);
        final int LINE_H  = getFontHeight(font) + 4;

        int x= focusedMenuValue(),
                y= remainingWidth();

        int itemSet= ensureTiles(13);
        int width= tileWidth(itemSet),
                height= tileHeight(itemSet);

        drawPanel( g, 0, x, 240, y );

        if ( ( slotFlags & MODE_GAME ) != 0 )
        {
            // The free height after two tiles and three text lines is divided by 6 to give the
            // spacing between elements.
            int gap= ( y- ( 2 * height+3*LINE_H ) ) / 6;
            y= x+ gap;
            drawTile( itemSet, g,
                    slotValues[ 0 ],
                    ( 240 - width ) / 2,
                    y );
            y+= height+ gap;

            // Highlight fill is the timer scaled to 16.16 over its 500 ms span, so 250 ms left
            // gives 32768, half full.
            int fillB = slotTimers[ 0 ] * 65536 / 500;
            drawCaptionBar( g,
                    y,
                    getStageName(
                            slotValues[ 0 ] ),
                    ( slotFlags & MODE_PAUSE ) != 0 &&
                            selectedSlot == 0,
                    fillB );

            y+= LINE_H+gap;
            g.setColor( 0x000000 );
            drawFontString( font, g,
                    getString( 325 ),
                    120, y, Graphics.TOP|Graphics.HCENTER );
            y+= LINE_H+gap;

            int fillA = slotTimers[ 1 ] * 65536 / 500;
            drawCaptionBar( g,
                    y,
                    getStageName(
                            slotValues[ 1 ] ),
                    ( slotFlags & MODE_PAUSE ) != 0 &&
                            selectedSlot == 1,
                    fillA
            );

            drawTile( itemSet, g,
                    slotValues[ 1 ],
                    ( 240 - width ) / 2,
                    y+ ( LINE_H+gap ) );
        }
        else
        {
            y= x + ( ( y - ( height + 2 * LINE_H)) / 2 );
            drawTile( itemSet, g,
                    slotValues[0],
                    ( 240 - width ) / 2,
                    y);
            y+=height+ LINE_H;

            int fillF = slotTimers[ 0 ] * 65536 / 500;
            drawCaptionBar( g,
                    y,
                    getStageName(
                            slotValues[ 0 ] ),
                    ( slotFlags & MODE_PAUSE ) != 0, fillF );
        }

        drawHeader(g,12,4);
    }

    private static void setSlotValue(int value)
    {
        final int MAX_ITEMS=16;
        // The value wraps over 16 items, so stepping past either end comes round to the other.
        // Restarting the timer to 500 starts the highlight fill again.
        slotValues[selectedSlot]=wrapInt(value,0,MAX_ITEMS);
        slotTimers[selectedSlot]=500;
    }

    private static void handleSlotKey(int index, int mask)
    {
        int action=GameCanvas.keyToGameAction(mask);

        // 16 confirms, 4/8 step the value, 1/2 switch between the slots
        if (action==16) {
            handleSlotFire(index,0);
            return;
        }
        // Left and right change the value only in editable mode. Up and down switch slots only
        // when editing with both slots shown.
        if (!(( slotFlags&MODE_PAUSE )!=0)) return;

        if (action==4) setSlotValue(slotValues[selectedSlot]-1);
        else if (action==8) setSlotValue(slotValues[selectedSlot]+1);

        if (!(( slotFlags&MODE_GAME )!=0)) return;

        if (action==1) selectedSlot=wrapInt(selectedSlot-1,0,2);
        else if (action==2) selectedSlot=wrapInt(selectedSlot+1,0,2);
    }

    private static boolean handleSlotFire(int index, int flags)
    {
        // Fire is ignored while the selected slot's highlight timer runs, and when flags are
        // nonzero. A false return tells the caller the key was not consumed.
        if ((slotTimers[selectedSlot]!=0)||(flags!=0)) return false;

        // When both slots are editable, fire on the first slot moves to the second instead of
        // notifying. Fire on the second slot notifies.
        if ((selectedSlot==0)
                &&((slotFlags&MODE_GAME)!=0)
                &&((slotFlags&MODE_PAUSE)!=0))
        {
            selectedSlot=wrapInt(selectedSlot+1,0,2);
        }
        else
        {
            notifySlot(index,12);
        }
        return true;
    }

    private static void updateTimers()
    {
        // The timers stop at 0 so the fill ratio never goes negative, and fire is accepted again
        // after that.
        if (slotTimers[0]>0) slotTimers[0]=maxInt(slotTimers[0]-GameCanvas.getFrameTime(),0);
        if (slotTimers[1]>0) slotTimers[1]=maxInt(slotTimers[1]-GameCanvas.getFrameTime(),0);
    }


    private static int createMessage(String text) { return createChoice( null,new String[]{text},defaultStyle ); }
    private static int createTextDialog(String text,int flags,int style) { return createChoiceWithStyle(null,new String[]{text},flags,style); }
    private static int createChoice(String[] titles,String[] prompts,int flags) { return createChoiceWithStyle(titles,prompts,flags,4); }

    private static int createChoiceWithStyle(String[] titles,String[] prompts,int flags,int style)
    {
        final int SLOT_SIZE=9;
        int slot=allocSlot(SLOT_SIZE);

        choiceTitles=titles;
        choicePrompts=prompts;
        dialogStyle=style;
        menuStyle=flags;
        setChoiceIndex2(0);

        return slot;
    }

    private static void setChoiceIndex2( int v )
    {
        choiceIndex2=v;
        // Changing the page resets the scroll and restarts the 500 ms fade, and clears the
        // laid-out text so the new prompt is laid out again.
        scrollTarget=scrollPos=0;

        final int FADE_TIME=500;
        fadeTimer=FADE_TIME;
        clearText();
    }

    private static void drawChoicePrompt()
    {
        boolean flagA=(choiceTitles!=null)&&(choiceTitles.length>1);
        int height=getFontHeight(loadFont(0x0029));

        int width=remainingWidth()-8-(flagA?height:0);
        setText(choicePrompts[choiceIndex2],232,width,dialogStyle);

        // narrower layout leaves room for the scroll gauge
        scrollable=getVisibleUnits()<getMaxScrollUnits();
        if (scrollable) setText( choicePrompts[choiceIndex2],
                221,width,dialogStyle );
    }

    private static void drawChoiceScreen( int slot, Graphics g )
    {
        if (hintTexts==null) drawChoicePrompt();

        boolean flagA=( choiceTitles!=null )&&( choiceTitles.length>1 );

        int headerHeight=flagA ? getFontHeight(columnBase) : 0;
        int fadeA=fadeProgressFor( 4 );
        int fadeB=fadeProgressFor( 8 );

        int dayColor=getDayColor();
        int night=focusedMenuIndex();
        int borderColor=blendColor(dayColor,night,fadeProgressFor(4));

        boolean ctrlFourth=( menuStyle&kindFourth )!=0;

        int width=remainingWidth(),
                height=contentHeight+headerHeight+8,
                x=focusedMenuValue();

        // With the kindFourth flag the panel takes the full available height. Otherwise it fits
        // its content, but never exceeds the available height.
        height=minInt(ctrlFourth?width:height,width);
        // As fadeB grows, the panel height shrinks towards 0 and the panel stays centred.
        height=lerpFixed(height,0,fadeB);

        x+= ( ( remainingWidth() - height ) / 2 );
        drawPanel(g,0,x,240,height);

        int topY=x+4;
        int panelH=height-8;
        int lineY=topY;

        g.setClip(0,topY,240,panelH);

        if (scrollable)
        {
            final int SCROLL_X=229,
                    SCROLL_Y=topY,
                    SCROLL_W=7;

            drawGauge(g,SCROLL_X,SCROLL_Y,SCROLL_W,
                    panelH,
                    divFixed(scrollTarget,
                            getMaxScrollUnits()),
                    divFixed(scrollTarget+getVisibleUnits(),
                            getMaxScrollUnits()));
        }

        // The last mix weight is fadeTimer scaled to 16.16: 500 ms gives 65536 and 250 ms gives
        // 32768.
        borderColor=blendColor(blendColor(0x00000000,borderColor,
                                fadeA),borderColor,
                fadeTimer*65536/500);
        g.setColor(borderColor);

        if (flagA)
        {
            // The page counter is shown 1-based, for example "< title 2/3 >".
            String headerA="< "+choiceTitles[choiceIndex2]
                    +" "+(choiceIndex2+1)
                    +"/"+choiceTitles.length+" >";
            drawFontString(columnBase,g,headerA,120,lineY,
                    Graphics.TOP|Graphics.HCENTER);
            lineY+=headerHeight;
            g.setClip(0,lineY,240,maxInt(0,panelH-headerHeight));
        }

        setScrollPos(scrollPos);
        drawText(g,4,lineY,false);
        // The clip is restored to the full 240 x 320 screen so later drawing is not cut off.
        g.setClip(0,0,240,320);

        if ((!ctrlFourth)&&(fadeB>0))
        {
            fillColorRect(g,0,lerpFixed(x,0,fadeB),240,
                    lerpFixed(height,320,fadeB),0x63AD00);
        }

        if (flagA) drawHeader(g,11,4);
    }

    private static void updateChoice()
    {
        final int SCROLL_AMOUNT=65536,
                SCROLL_SPEED=196608;

        if (fadeTimer>0) fadeTimer=maxInt(fadeTimer-GameCanvas.getFrameTime(),0);

        // A new scroll step is taken only once the previous animation has reached its target, so
        // holding a key cannot queue several steps.
        if ((scrollable)&&(scrollPos==scrollTarget))
        {
            int maxScroll=getMaxScrollUnits()-getVisibleUnits();

            if (GameCanvas.keys==1)
                scrollTarget=clampInt(scrollTarget-SCROLL_AMOUNT,0,maxScroll);
            else if (GameCanvas.keys==2)
                scrollTarget=clampInt(scrollTarget+SCROLL_AMOUNT,0,maxScroll);
        }

        // SCROLL_SPEED is three 16.16 units per second. A 50 ms frame moves 196608 * 50 / 1000 =
        // 9830.
        int scrollDelta=SCROLL_SPEED*GameCanvas.getFrameTime()/1000;
        if (scrollPos<scrollTarget)
        {
            scrollPos=minInt(scrollPos+scrollDelta,scrollTarget);

        }
        else if (scrollPos>scrollTarget)
        {
            scrollPos=maxInt(scrollPos-scrollDelta,scrollTarget);
        }
    }

    private static void handleChoiceKey(int slot,int mask)
    {
        int action=GameCanvas.keyToGameAction(mask);

        // Only multi-page choices react. Right and fire both advance a page, wrapping from the
        // last page back to the first.
        if ((choiceTitles==null)||(choiceTitles.length<=1)) return;

        if (action==4)
        {
            // choicePrompts and choiceTitles are indexed by the same choiceIndex2, so both arrays
            // must have the same length.
            setChoiceIndex2(wrapInt(choiceIndex2-1,0,choicePrompts.length));
        }
        else if ((action==8)||(action==16))
        {
            setChoiceIndex2(wrapInt(choiceIndex2+1,0,choicePrompts.length));
        }
    }

    private static boolean handleChoiceFire(int slot,int flags)
    {
        if (flags!=0) return false;

        // Single-page choices return false so the caller handles the fire key itself.
        if ((choiceTitles!=null)&&(choiceTitles.length>1))
        {
            setChoiceIndex2(wrapInt(choiceIndex2+1,0,choicePrompts.length));
            return true;
        }
        return false;
    }
}
