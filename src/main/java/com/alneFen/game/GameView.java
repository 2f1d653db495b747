/*
 * Runs the game's frame loop and routes its input on an Android SurfaceView. The constructor picks
 * one of two logical resolutions and board metrics, then sets up the purchase SDK and a gesture
 * detector. surfaceCreated starts a thread that runs run(). Each frame, run() ticks the board,
 * draws the screen chosen by the static state byte through DrawQueue, layers a message box or fade
 * on top as chosen by mode, and waits so frames take at least 45 ms. Touches reach onTouchEvent
 * and keys reach dispatchKey, and both are routed by the same state byte to GameScreen, MergeBoard
 * or PayMenu handlers. Billing callbacks end in grantReward or onPurchaseDone.
 */
package com.alneFen.game;

import com.alneFen.qht.MusicPlayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

/**
 * The constructor stores itself in the static instance field, which the exit dialog's touch
 * handling uses to call dispatchKey.
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable, OnPurchaseListener
{

    /**
     * Replaced by a new thread on every surfaceCreated; the old loop ends through the stopped
     * flag, not through this reference.
     */
    public static Thread gameThread;

    static GameView instance;

    private GestureDetector gestureDetector;

    /**
     * Logical drawing size, not the physical one; the constructor overwrites both defaults before
     * anything is drawn.
     */
    public static int screenWidth = 360;
    public static int screenHeight = 640;
    /**
     * Nonzero only in the HD layout, where it is half the logical height above 800; the exit
     * dialog lifts its bottom buttons by it.
     */
    public static int offsetY = 0;
    /**
     * 2 for the 480-wide layout and 1 for 320x480; drawSplash uses it to pick the larger splash
     * asset.
     */
    public static byte densityMode = 0;

    /**
     * Shared with the game thread, which also synchronizes on it for the whole body of each frame.
     */
    public static SurfaceHolder holder;
    /**
     * Selects both what run() draws and which handler receives input; negative values are the
     * splash, music prompt and loading screens, starting at -4.
     */
    static byte state = -4;
    /**
     * Overlay mode: 0 means no overlay and open input, 1 a message box, 8 a fade transition; every
     * nonzero value makes the hit tests fail and dispatchKey ignore keys.
     */
    static byte mode = 0;

    /**
     * True while the fade darkens; it becomes false at full black, and the timer then counts back
     * down.
     */
    static boolean transitioning = false;
    /**
     * Frame count of the fade, from 0 up to 8 and back to 0.
     */
    static byte transitionTimer = 0;
    /**
     * Action handed to MergeBoard.queueAction when the fade reaches full black.
     */
    static byte pendingType = 0, pendingArg = 0;
    /**
     * setState copies the current state here, so setState(previousState) goes back one step, and
     * two such calls in a row swap between the same two screens.
     */
    static byte previousState = -4;
    /**
     * -1 means nothing pending; otherwise run() passes it to PayMenu.selectItem on the first frame
     * with no overlay.
     */
    static byte pendingState = -1;
    /**
     * Frames spent in the current screen; setState resets it to 0.
     */
    static int stateTimer = 0;
    /**
     * Incremented once per frame; drives the arrow nudge and the loading icon animation.
     */
    public static int frameCounter = 0;
    /**
     * Written by surfaceDestroyed on the UI thread and read by the game thread's loop, hence
     * volatile.
     */
    public static volatile boolean stopped = false;
    static byte initialState = 1;
    static short[] slotCounts = new short[20];

    static int tapCount = 0;

    static boolean soundOn = false;


    static byte nextScreen = 0;

    /**
     * Entries of the main menu carousel; selectedIndex points into it, and each value chooses the
     * action in handleMenuKey and the frame row of the button image.
     */
    private static byte[] menuItemKinds = new byte[] { 0, 4, 2, 3 };

    private static byte[] menuItemCodes = new byte[] { 0, 4, 2, 3, 5 };
    static short[][] buttonRects = new short[][] { new short[] { 80, 520, 40, 40 }, new short[] { 240, 520, 40, 40 }, new short[] { 120, 520, 120, 40 } };

    static byte layoutGap = 0xf;
    public static int bottomY = 0xe6;
    /**
     * Indexed by textStep 0 to 4; the values are symmetric, so the pop-out mirrors the pop-in.
     */
    static final short[] popupOffsets = new short[] { 0x32, 0x14, 0x0, 0x14, 0x32 };
    static final short[] popupAlphas = new short[] { 0x55, 0xaa, 0xff, 0xaa, 0x55 };
    /**
     * Main menu intro counter; it rises once per drawn frame and stops at 36, and handleMenuKey
     * accepts keys only from 36 on.
     */
    static byte animFrame = 0;
    /**
     * Index into menuItemKinds; it wraps in both directions in handleMenuKey.
     */
    static int selectedIndex = 0;
    /**
     * Set when a confirm key arrives while MergeBoard.inputEnabled is true; setState clears it.
     */
    static boolean keyPending = false;
    MergeBoard board;
    static PayMenu overlay;
    /**
     * Where the finger last went down, or -1 after release; isHit tests against this point, so
     * buttons show as pressed only while a finger is held on them.
     */
    static int touchX = -1, touchY = -1;


    /**
     * Cleared by the reward and purchase-result paths.
     */
    static boolean rewardPending = false;
    static int pendingSlot = 0;
    /**
     * Start time of the current frame period, advanced in run() to include any sleep.
     */
    public static long lastFrameTime = 0L;
    static Purchase purchase;

    /**
     * Builds the view and fixes the logical layout once; the static sizes set here are read by
     * every draw and hit test.
     */
    public GameView(Context context)
    {
        super(context);

        // Registering as the callback makes surfaceCreated start the game thread and
        // surfaceDestroyed stop it.
        getHolder().addCallback(this);
        com.alneFen.game.GameView.holder = getHolder();

        // The HD layout is used only when the physical screen is at least 480x800. Its width is
        // fixed at 480 and its height keeps the device aspect ratio. For example, at 1080x1920 the
        // height is 480*1920/1080 = 853, offsetY is (853-800)/2 = 26 and boardY is 853/2-190 =
        // 236.
        if(GameActivity.screenWidth >= 480 && GameActivity.screenHeight >= 800)
        {
            com.alneFen.game.GameView.screenWidth = 480;
            // Integer arithmetic: the product is computed before the division, so precision is
            // kept until the last step.
            com.alneFen.game.GameView.screenHeight = com.alneFen.game.GameView.screenWidth * GameActivity.screenHeight / GameActivity.screenWidth;
            com.alneFen.game.GameView.offsetY = (com.alneFen.game.GameView.screenHeight - 800) / 2;
            com.alneFen.game.DrawQueue.textSize = 28;
            com.alneFen.game.GameView.densityMode = 2;
            MergeBoard.boardX = 30;
            MergeBoard.boardY = com.alneFen.game.GameView.screenHeight / 2 - 190;
            MergeBoard.cellSize = 70;
        }
        else
        {
            // Smaller screens always get a fixed 320x480 layout, whatever their aspect ratio, with
            // the board at a fixed position.
            com.alneFen.game.GameView.screenWidth = 320;
            com.alneFen.game.GameView.screenHeight = 480;
            com.alneFen.game.GameView.offsetY = 0;
            com.alneFen.game.DrawQueue.textSize = 18;
            com.alneFen.game.GameView.densityMode = 1;
            MergeBoard.boardX = 20;
            MergeBoard.boardY = 140;
            MergeBoard.cellSize = 47;
        }
        // setFixedSize makes the surface buffer the logical size and Android scales it to the
        // view, which is why onTouchEvent rescales touch coordinates.
        holder.setFixedSize(com.alneFen.game.GameView.screenWidth, com.alneFen.game.GameView.screenHeight);
        // Receives every touch event after onTouchEvent's own handling, except when a release
        // returns early.
        gestureDetector = new GestureDetector( context, new GestureHandler() );

        setLongClickable(true);

        // This view is passed as the listener, so billing results arrive in onBillingFinish on
        // this object.
        purchase = Purchase.getInstance();
        purchase.setAppInfo( "YOUR_APP_ID", "YOUR_APP_KEY" );
        purchase.init( context, this );

        // Board metrics are set above, before MergeBoard is constructed here.
        instance = this;
        board = new MergeBoard();
        overlay = new PayMenu();
    }

    /**
     * Returns a cell index only when the press point (touchX, touchY) and the release point (x, y)
     * land in the same cell and not in the gaps between cells. The cell pitch is w+sp across and
     * h+sp2 down. For example, with ox 20, w 47, sp 3 and cols 7, a press at x 75 gives 55 % 50 =
     * 5 < 47, so column 1; a press at x 118 gives 98 % 50 = 48, which is in the gap, so the result
     * is -1. The result is row*cols+col.
     */
    public static int hitGridCell( int x, int y, int ox, int oy, int w, int h, int sp, int sp2, int cols, int rows )
    {
        // Any open overlay disables grid taps.
        if( mode != 0 )
        {
            return -0x1;
        }
        // First checks that the press point is inside the grid and not in a gap.
        if( touchX >= ox && touchY >= oy && touchX < ox + (w + sp) * cols && touchY < oy + (h + sp2) * rows
                && (touchX - ox) % (w + sp) < w && (touchY - oy) % (h + sp2) < h )
        {
            int startCol = (touchX - ox) / (w + sp);
            int startRow = (touchY - oy) / (h + sp2);
            // Then the release point must pass the same test and land in the same cell; dragging
            // into another cell returns -1.
            if( x >= ox && y >= oy && x < ox + (w + sp) * cols && y < oy + (h + sp2) * rows
                    && (x - ox) % (w + sp) < w && (y - oy) % (h + sp2) < h )
            {
                int endCol = (x - ox) / (w + sp);
                int endRow = (y - oy) / (h + sp2);
                return (startCol == endCol && startRow == endRow) ? startRow * cols + startCol : -0x1;
            }
            return -0x1;
        }
        return -0x1;
    }

    /**
     * Picks the backdrop for pages that draw over another screen: the board once it is ready, the
     * main menu when the page was opened from state 2, and the town select screen otherwise.
     */
    private void drawScreenBehind()
    {
        if( MergeBoard.boardReady )
        {
            board.render();
        }
        else if( previousState == 2 )
        {
            drawMainMenu();
        }
        else
        {
            com.alneFen.game.GameScreen.drawTownSelect();
        }
    }

    /**
     * Every screen change goes through here, so the new screen starts with a zero timer, no
     * pending key and the shared GameScreen scroll values reset.
     */
    public static void setState(byte screenId)
    {
        stateTimer = 0;
        previousState = state;
        state = screenId;
        keyPending = false;
        GameScreen.scrollOffset = 0;
        GameScreen.scrollBarFrames = 0;
        GameScreen.scrollVelocity = 0;
    }


    /**
     * Sets mode 8, which blocks input. run() then darkens the screen over 8 frames, queues the
     * action on MergeBoard at full black and fades back out.
     */
    public static void startTransition(byte actionType, byte actionArg)
    {
        transitioning = true;
        transitionTimer = 0;
        pendingType = actionType;
        pendingArg = actionArg;
        mode = 8;
    }

    /**
     * Wraps the lines to the width of image 25, the box they are drawn in. textStep 0 starts the
     * pop-in, and mode 1 blocks other input until the box closes.
     */
    public static void showMessage( String[] text )
    {
        textStep = 0;
        textLines = DrawQueue.wrapLines( text, DrawQueue.imageWidth( 25 ), 'B' );
        mode = 1;
    }

    /**
     * Inclusive bounds test on the finger-down point; false whenever an overlay is open or no
     * finger is down, since touchX is then -1.
     */
    public static boolean isHit( int x, int y, int w, int h )
    {
        return mode == 0 && (touchX >= x && touchX <= x + w && touchY >= y && touchY <= y + h);
    }

    /**
     * A button fires only when both the press and the release fall inside it, so sliding off a
     * button before lifting the finger cancels it.
     */
    public static boolean isHitAt(int hitX, int hitY, int hitW, int hitH, int tx, int ty)
    {
        return isHit(hitX, hitY, hitW, hitH) && tx >= hitX && tx <= hitX + hitW && ty >= hitY && ty <= hitY + hitH;
    }

    /**
     * Intro timeline by animFrame: frames 0-9 fade in from black, 10-15 slide the title down,
     * 16-31 wobble it, and from 32 on it draws the button, with the label added at 34 and the
     * arrows at 36. The side images start at frames 16 and 18.
     */
    private static void drawMainMenu()
    {
        byte[] icons = menuItemKinds;
        com.alneFen.game.DrawQueue.cameraY = 0;
        com.alneFen.game.DrawQueue.cameraX = 0;
        com.alneFen.game.DrawQueue.drawImage(100, com.alneFen.game.GameView.screenWidth / 2, com.alneFen.game.GameView.screenHeight / 2, (byte) 18, (byte) 0, 0);
        int titleY = com.alneFen.game.GameView.screenHeight * 38 / 100;
        int subtitleY = com.alneFen.game.GameView.screenHeight * 55 / 100;
        int btnY = com.alneFen.game.GameView.screenHeight * 80 / 100;
        int starsGap = com.alneFen.game.GameView.screenWidth / 5;
        // The menu is also drawn behind the About page and as a backdrop, so pressed states appear
        // only when state 2 itself is active.
        boolean canInput = (state == 2);
        if( animFrame < 0xa )
        {
            // The black overlay's alpha goes from 255 at frame 0 down to 25 at frame 9; at frame 5
            // it is 5*255/10 = 127, placed in the top byte of the colour.
            int fadeAlpha = (0xa - animFrame) * 0xff / 0xa;
            com.alneFen.game.DrawQueue.drawRect( 0, 0, com.alneFen.game.GameView.screenWidth, com.alneFen.game.GameView.screenHeight, fadeAlpha << 0x18, (byte) 9, 0 );
        }
        else if( animFrame < 0x10 )
        {
            // The title drops from y 0 toward titleY; with a height of 480, titleY is 182, so at
            // frame 13 it sits at 3*182/6 = 91.
            int slideTitle = (animFrame - 0xa) * titleY / 0x6;
            com.alneFen.game.DrawQueue.drawImage(103, com.alneFen.game.GameView.screenWidth / 2, slideTitle, (byte) 34, (byte) 0, 0);
        }
        else if( animFrame < 0x20 )
        {
            // idx runs 0 to 7 over frames 16 to 31, so each offset is held for two frames while
            // the image alternates between 104 and 105, settling at offset 0.
            byte[] wobble = new byte[] { 3, -3, 2, -2, 1, -1, 0, 0 };
            int idx = (animFrame - 0x10) / 2;
            com.alneFen.game.DrawQueue.drawImage(idx % 2 + 104, com.alneFen.game.GameView.screenWidth / 2, titleY + wobble[idx], (byte) 34, (byte) 0, 0);
        }
        else
        {
            // Bitmap 122 stacks 7 frames vertically, so one button is a seventh of its height.
            int btnW = com.alneFen.game.DrawQueue.bitmaps[122].getWidth();
            int btnH = com.alneFen.game.DrawQueue.bitmaps[122].getHeight() / 7;
            com.alneFen.game.DrawQueue.drawImage(103, com.alneFen.game.GameView.screenWidth / 2, titleY, (byte) 34, (byte) 0, 0);
            // While the finger is down on the button, image 122 replaces 121.
            boolean hovered = canInput & isHit( com.alneFen.game.GameView.screenWidth / 2 - btnW / 2, btnY - btnH, btnW, btnH );
            // The frame row is icons[selectedIndex], so the button's face changes with the
            // selection.
            com.alneFen.game.DrawQueue.drawImageScaled(hovered ? 122 : 121, com.alneFen.game.GameView.screenWidth / 2, btnY - btnH / 2, 1, 7, 0, icons[ selectedIndex ], (byte) 18, (byte) 0, 0);
            if( animFrame >= 0x22 )
            {
                com.alneFen.game.DrawQueue.drawImage(102, com.alneFen.game.GameView.screenWidth / 2, btnY + 0x5, (byte) 34, (byte) 0, 0);
            }
            if( animFrame >= 0x24 )
            {
                // Toggles between 0 and 1 every 3 frames, nudging each arrow outward by a pixel
                // unless it is pressed.
                int arrowFrame = frameCounter / 3 % 2;
                // Bitmap 101 holds two frames side by side; the second is shown while the arrow is
                // pressed.
                int arrowW = com.alneFen.game.DrawQueue.bitmaps[101].getWidth() / 2;
                int arrowH = com.alneFen.game.DrawQueue.bitmaps[101].getHeight();
                int leftX = com.alneFen.game.GameView.screenWidth / 2 - btnW / 2 - arrowW;
                int arrowY = btnY - btnH / 2 - arrowH / 2 + 0x5;
                boolean leftHit = canInput & isHit( leftX, arrowY, arrowW, arrowH );
                com.alneFen.game.DrawQueue.drawImageScaled(101, leftX - (leftHit ? 0 : arrowFrame), arrowY, 2, 1, leftHit ? 1 : 0, 0, (byte) 9, (byte) 0, 0);
                int rightX = com.alneFen.game.GameView.screenWidth / 2 + btnW / 2;
                boolean rightHit = canInput & isHit( rightX, arrowY, arrowW, arrowH );
                com.alneFen.game.DrawQueue.drawImageScaled(101, rightX + (rightHit ? 0 : arrowFrame), arrowY, 2, 1, rightHit ? 1 : 0, 0, (byte) 9, (byte) 1, 0);
            }
        }
        if( animFrame >= 0x10 )
        {
            // The left image slides from x 0 to starsGap over frames 16 to 21, and its frame index
            // steps 0, 0, 1, 1, 2, 2.
            int leftStars = Math.min( animFrame - 0x10, 0x5 );
            com.alneFen.game.DrawQueue.drawImageScaled(119, starsGap * leftStars / 5, subtitleY - 15, 3, 1, leftStars / 2, 0, (byte) 18, (byte) 0, 0);
        }
        if( animFrame >= 0x12 )
        {
            // The right image mirrors the left, starting two frames later and sliding in from the
            // right edge.
            int rightStars = Math.min( animFrame - 0x12, 0x5 );
            com.alneFen.game.DrawQueue.drawImageScaled(120, com.alneFen.game.GameView.screenWidth - starsGap * rightStars / 5, subtitleY + 15, 3, 1, 0x2 - rightStars / 2, 0, (byte) 18, (byte) 0, 0);
        }
        // Stopping at 36 keeps the final layout, and from then on handleMenuKey accepts input.
        if( animFrame < 0x24 )
        {
            animFrame++;
        }
    }

    /**
     * Called from the failure branch of onBillingFinish with PayMenu.selectedIndex; only item 2
     * has an effect. It settles the score, saves slot 1 and the slot for the current board mode,
     * resets the GameScreen animation and shows state 18, which run() draws as the board with the
     * result panel.
     */
    static void onPurchaseDone( int contentId )
    {
        switch( contentId )
        {
            case 0x2:
                MergeBoard.settleScore();
                com.alneFen.game.GameScreen.selectedIndex = 0;
                rewardPending = false;
                SaveManager.saveSlot( 1 );
                SaveManager.saveSlot( MergeBoard.mode + 2 );
                GameScreen.rotationMatrix = new Matrix();
                GameScreen.animFrame = 0;
                setState( (byte) 18 );
                break;
            default:
                break;
        }
    }


    /**
     * Draws straight onto the locked canvas rather than through DrawQueue, and does nothing when
     * lockCanvas gave null; DrawQueue.render runs later in the frame, so queued images land on top
     * of this fill.
     */
    private static void fillScreen( Canvas canvas, int color )
    {
        if( canvas != null )
        {
            Paint paint = new Paint();
            paint.setStyle( Paint.Style.FILL );
            paint.setColor( color );
            canvas.drawRect( 0.0F, 0.0F, (float) com.alneFen.game.GameView.screenWidth, (float) com.alneFen.game.GameView.screenHeight, paint );
        }
    }

    /**
     * Ignores keys until the intro reaches frame 36, then plays sound 2 for every key. As ints,
     * 0xfffffffa and 0xfffffffb are -6 and -5, which confirm; -4 moves to the next entry and -3 to
     * the previous one, both wrapping. For example, with 4 entries and index 0, previous gives
     * (0+4-1)%4 = 3.
     */
    private static void handleMenuKey(int key)
    {
        if( animFrame >= 0x24 )
        {
            byte[] icons = menuItemKinds;
            int count = icons.length;
            MusicPlayer.playSound( 0x2 );
            switch( key )
            {
                case 0xfffffffa:
                case 0xfffffffb:
                    // The chosen entry's value decides the action: 0 fades out and queues action
                    // (4, 11) on the board, and 2, 3 and 4 open states 5, 6 and 4.
                    switch( icons[ selectedIndex ] )
                    {
                        case 0:
                            startTransition( (byte) 0x4, (byte) 0xb );
                            break;	
                        case 2:
                            setState( (byte) 5 );
                            break;
                        case 3:
                            setState( (byte) 6 );
                            break;
                        case 4:
                            // The current volumes are recorded before the settings page opens.
                            GameScreen.savedMusicVolume = MusicPlayer.musicVolume;
                            GameScreen.savedSoundVolume = MusicPlayer.soundVolume;
                            setState( (byte) 4 );
                            break;
                        case 6:
                            setState( (byte) 75 );
                            break;
                    }
                    break;
                case 0xfffffffc:
                    selectedIndex = (selectedIndex + 1) % count;
                    break;
                case 0xfffffffd:
                    selectedIndex = (selectedIndex + count - 1) % count;
                    break;
            }
        }
    }

    byte fadeStep = 0;

    /**
     * Draws the two startup screens: -4 is black for 20 frames and starts board tick 0 on its
     * first frame; -3 shows the splash image on white until at least 20 frames have passed and
     * MergeBoard.tickRunning is true. With frames at least 45 ms long, each lasts at least about
     * 0.9 s.
     */
    private void drawSplash(Canvas g, int screenId)
    {
        try
        {
            switch( screenId )
            {
                case -4:
                {
                    fillScreen( g, 0xff000000 );
                    if( stateTimer == 0 )
                    {
                        // stateTimer is 0 only on the first frame of this state, so the tick is
                        // scheduled once.
                        board.scheduleTick( (byte) 0x0 );
                    }
                    stateTimer++;
                    if( stateTimer >= 0x14 )
                    {
                        setState( (byte) -3 );
                        // Cleared here so that state -3 loads the image on its first frame.
                        splashImage = null;
                    }
                    break;
                }
                case -3:
                {
                    fillScreen( g, 0xffffffff );
                    if( splashImage == null )
                    {
                        // Loaded once and kept in the field across frames of state -3.
                        splashImage = ImageLoader.loadAssetBitmap( densityMode == 2 ? "cp_hd.png" : "cp.png" );
                    }
                    if( splashImage != null )
                    {
                        g.drawBitmap( splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, null );
                    }
                    // Both conditions are needed: the splash stays past 20 frames for as long as
                    // the board's tick is not yet running.
                    if( ++stateTimer >= 0x14 && MergeBoard.tickRunning )
                    {
                        splashImage = null;
                        MusicPlayer.playMusic( 0 );
                        setState( (byte) -1 );
                        MusicPlayer.setMusicVolume( MusicPlayer.musicVolume );
                        // Same sequence as accepting the music prompt in dispatchKey: start the
                        // music, show loading state -1, restore the volume, then schedule tick 1.
                        board.scheduleTick( (byte) 0x1 );
                    }
                    break;
                }
                case -5:
                    break;
            }
        }
        catch ( Exception ex )
        {
            // Errors are printed and the frame continues, so a failed image load leaves a plain
            // white screen.
            ex.printStackTrace();
        }
    }

    /**
     * Message box step: 0 and 1 pop in, 2 waits for input, 3 and 4 pop out, and 5 closes the box.
     */
    public static byte textStep = 0;
    /**
     * Wrapped lines of the current message, set by showMessage.
     */
    static String[] textLines = null;
    Bitmap splashImage = null;

    /**
     * Applies the item just bought, keyed by PayMenu.selectedIndex; ids with no case still reach
     * markCurrentReady. Case 2 returns to the board (state 7) and saves the slot for the board
     * mode; cases 3, 4 and 5 save slot 1, case 0 changes coins without saving here, and cases 6
     * and 7 only show a message.
     */
    static void grantReward(int rewardId)
    {
        switch( rewardId )
        {
            case 0:
                MergeBoard.coins += 1000;
                showMessage( new String[] { "\u83b7\u5f971000\u91d1\u5e01\uff01" } );
                break;
            case 2:
                rewardPending = false;
                setState( (byte) 7 );
                GameActivity.gameView.board.scatterItems();
                SaveManager.saveSlot( MergeBoard.mode + 2 );
                break;
            case 3:
                MergeBoard.coins += 2000;
                SaveManager.saveSlot( 1 );
                showMessage( new String[] { "\u83b7\u5f972000\u91d1\u5e01" } );
                break;
            case 4:
                // Every entry is set to 2, whatever its earlier value.
                for( int i = 0; i < MergeBoard.achievements.length; i++ )
                {
                    MergeBoard.achievements[ i ] = 2;
                }
                SaveManager.saveSlot( 1 );
                showMessage( new String[] { "\u5168\u90e8\u5c0f\u9547\u5f00\u542f\uff01" } );
                break;
            case 5:
                MergeBoard.unlockedSlots++;
                SaveManager.saveSlot( 1 );
                showMessage( new String[] { "\u4ed3\u5e93\u6570\u91cf+1\uff01" } );
                break;
            case 6:
                showMessage( new String[] { "\u4e24\u500d\u5206\u6570\u5f00\u542f\uff01" } );
                break;
            case 7:
                showMessage( new String[] { "\u4e24\u500d\u91d1\u5e01\u5f00\u542f\uff01" } );
                break;
        }
        // Runs for every id, including ones with no case above.
        PayMenu.markCurrentReady();
    }

    /**
     * Keys are routed only when mode is 0. In mode 1 a key starts closing a fully shown message,
     * and in mode 8 keys are dropped, so no screen handler sees input during a message or fade.
     */
    public final void dispatchKey(int keyCode)
    {
        boolean shouldIgnore;
        switch( mode )
        {
            case 0:
                shouldIgnore = false;
                break;
            case 1:
                // A key press while a message is shown starts closing it.
                if( textStep == 2 )
                {
                    textStep = 3;
                }
                shouldIgnore = true;
                break;
            case 8:
                shouldIgnore = true;
                break;
            default:
                shouldIgnore = true;
                break;
        }
        if( !shouldIgnore )
        {
            // Records a confirm key (-5 or -6) for the board to read, before the per-screen
            // routing.
            if( MergeBoard.inputEnabled && (keyCode == 0xfffffffb || keyCode == 0xfffffffa) )
            {
                keyPending = true;
            }
            switch( state )
            {
                // Music prompt: -7 first calls setMusicVolume(0), -6 and -5 go straight on, and
                // any other key returns, leaving the prompt up. All three accepted keys then share
                // the path below to the loading state.
                case -2:
                    switch( keyCode )
                    {
                        case -7:
                            MusicPlayer.playMusic( 0 );
                            MusicPlayer.setMusicVolume( 0 );
                            break;
                        case -6:
                        case -5:
                            break;
                        default:
                            return;
                    }
                    MusicPlayer.playMusic( 0 );
                    setState( (byte) -1 );
                    MusicPlayer.setMusicVolume( MusicPlayer.musicVolume );
                    board.scheduleTick( (byte) 0x1 );
                    break;
                case 2:
                    handleMenuKey( keyCode );
                    break;
                case 3:
                    com.alneFen.game.GameScreen.handleMenuAction( keyCode );
                    break;
                case 4:
                    com.alneFen.game.GameScreen.handleSliderAction( keyCode );
                    break;
                case 5:
                    com.alneFen.game.GameScreen.handleHelpKey( keyCode );
                    break;
                case 6:
                    com.alneFen.game.GameScreen.handleAboutKey( keyCode );
                    break;
                case 7:
                    board.handleKey( keyCode );
                    break;
                case 10:
                    com.alneFen.game.GameScreen.handleShopAction( keyCode );
                    break;
                case 11:
                    com.alneFen.game.GameScreen.handleTownSelectAction( keyCode );
                    break;
                case 12:
                    com.alneFen.game.GameScreen.handleRecipeAction( keyCode );
                    break;
                case 13:
                    com.alneFen.game.GameScreen.handleTaskAction( keyCode );
                    break;
                case 16:
                    com.alneFen.game.GameScreen.handleTownDetailAction( keyCode );
                    break;
                case 18:
                    com.alneFen.game.GameScreen.handleResultAction( keyCode );
                    break;
                case 19:
                    com.alneFen.game.GameScreen.handleCollectionKey( keyCode );
                    break;
                case 45:
                    com.alneFen.game.GameScreen.handleSettingsMenuAction( keyCode );
                    break;
                // Exit confirmation: -7 returns to the screen that opened it and -6 ends the
                // process.
                case 75:
                    switch( keyCode )
                    {
                        case -7:
                            setState( previousState );
                            break;
                        case -6:
                            System.exit( 0 );
                            break;
                        default:
                            break;
                    }
                    break;
                // -7 goes back; -6 queues action (5, 2) on the board and leaves the state
                // unchanged here.
                case 76:
                    switch( keyCode )
                    {
                        case -7:
                            setState( previousState );
                            break;
                        case -6:
                            MergeBoard.instance.queueAction((byte) 0x5, (byte) 0x2);
                            break;
                        default:
                            break;
                    }
                    break;
                case 99:
                    overlay.onKeyPressed( keyCode );
                    break;
                case 101:
                    com.alneFen.game.GameScreen.handleScoreAction( keyCode );
                    break;
                case 102:
                    com.alneFen.game.GameScreen.handleShareAction();
                    break;
                case 103:
                    com.alneFen.game.GameScreen.handleSliderAction( keyCode );
                    break;
            }
        }
    }

    @Override
    public final void onAfterApply()
    {
    }

    @Override
    public final void onAfterDownload()
    {
    }

    @Override
    public final void onBeforeApply()
    {
    }

    @Override
    public final void onBeforeDownload()
    {
    }

    /**
     * Result codes 0x66 and 0x68 (102 and 104) are treated as success; every other code is treated
     * as failure.
     */
    @Override
    public final void onBillingFinish( int result, HashMap info )
    {
        String msg = "\u8ba2\u8d2d\u7ed3\u679c\uff1a\u8ba2\u8d2d\u6210\u529f";
        switch( result )
        {
            case 0x66:
            case 0x68:
                if( info != null )
                {
                    String timeLeft = (String) info.get( "LeftDay" );
                    if( timeLeft != null && timeLeft.trim().length() != 0 )
                    {
                        msg = new StringBuilder( String.valueOf( msg ) ).append( ",\u5269\u4f59\u65f6\u95f4 :" ).append( timeLeft ).toString();
                    }
                    String orderId = (String) info.get( "OrderId" );
                    if( orderId != null && orderId.trim().length() != 0 )
                    {
                        msg = new StringBuilder( String.valueOf( msg ) ).append( ",OrderID:" ).append( orderId ).toString();
                    }
                    String code = (String) info.get( "Paycode" );
                    if( code != null && code.trim().length() != 0 )
                    {
                        msg = new StringBuilder( String.valueOf( msg ) ).append( ",Paycode:" ).append( code ).toString();
                    }
                    String tradeId = (String) info.get( "TradeID" );
                    if( tradeId != null && tradeId.trim().length() != 0 )
                    {
                        msg = new StringBuilder( String.valueOf( msg ) ).append( ",tradeID:" ).append( tradeId ).toString();
                    }
                    String orderType = (String) info.get( "OrderType" );
                    if( orderType != null && orderType.trim().length() != 0 )
                    {
                        msg = new StringBuilder( String.valueOf( msg ) ).append( ",ORDERTYPE:" ).append( orderType ).toString();
                    }
                }
                // Success: the item's remaining count drops to 0, the pay menu closes and the
                // previous screen returns before the save and reward. Because the reward runs
                // last, grantReward's own setState and showMessage take effect over the restored
                // screen.
                PayMenu.remainingCounts[ PayMenu.selectedIndex ] = 0;
                PayMenu.menuState = 0;
                setState( previousState );
                SaveManager.saveSms();
                grantReward( PayMenu.selectedIndex );
                break;
            default:
                msg = new StringBuilder( "\u8ba2\u8d2d\u7ed3\u679c" ).append( Purchase.getReason( result ) ).toString();
                // Failure: the pay menu closes and the previous screen returns, then
                // onPurchaseDone handles item 2.
                PayMenu.menuState = 0;
                setState( previousState );
                onPurchaseDone( PayMenu.selectedIndex );
                break;
        }
    }

    @Override
    public final void onInitFinish( int result )
    {
    }

    @Override
    public final void onQueryFinish( int result, HashMap info )
    {
    }

    /**
     * Rescales the touch to logical coordinates, then treats down (0), up (1) and move (2)
     * separately: down records the press point, up fires the action for the current state, and
     * move drives only the settings slider.
     */
    @Override
    public final boolean onTouchEvent( MotionEvent event )
    {
        // For example, with a physical width of 1080 and a logical width of 480, a touch at x 540
        // becomes 540*480/1080 = 240.
        int tx = (int) ( event.getX() * com.alneFen.game.GameView.screenWidth / GameActivity.screenWidth );
        int ty = (int) ( event.getY() * com.alneFen.game.GameView.screenHeight / GameActivity.screenHeight );
        int action = event.getAction();
        if( action == 0 )
        {
            touchX = tx;
            touchY = ty;
            // A new press clears GameScreen's touch flag, and the scrolling screens then update
            // their scroll state.
            GameScreen.touchActive = false;
            switch( state )
            {
                case 5:
                case 12:
                case 19:
                case 99:
                    com.alneFen.game.GameScreen.updateScrollState();
                    break;
                case 0xa:
                    com.alneFen.game.GameScreen.updateShopScroll();
                    break;
            }
        }
        else if( action == 1 )
        {
            // While an overlay is open, any release acts as key -5, which advances a shown message
            // box; the event is consumed without reaching the gesture detector.
            if( mode != 0 )
            {
                dispatchKey( -5 );
                touchX = -1;
                touchY = -1;
                return true;
            }
            // In board mode 6, releases outside MergeBoard's highlight area are dropped.
            if( state == 7 && MergeBoard.mode == 6 )
            {
                if( !MergeBoard.isInsideHighlight( tx, ty ) )
                {
                    touchX = -1;
                    touchY = -1;
                    return true;
                }
            }
            switch( state )
            {
                case 2:
                    // The geometry here must match drawMainMenu's, or the taps would miss the
                    // drawn buttons.
                    int btnY = com.alneFen.game.GameView.screenHeight * 80 / 100;
                    int btnW = com.alneFen.game.DrawQueue.bitmaps[ 122 ].getWidth();
                    int btnH = com.alneFen.game.DrawQueue.bitmaps[ 122 ].getHeight() / 7;
                    if( isHitAt( com.alneFen.game.GameView.screenWidth / 2 - btnW / 2, btnY - btnH, btnW, btnH, tx, ty ) )
                    {
                        handleMenuKey( -5 );
                    }
                    else
                    {
                        int arrowW = com.alneFen.game.DrawQueue.bitmaps[ 101 ].getWidth() / 2;
                        int arrowH = com.alneFen.game.DrawQueue.bitmaps[ 101 ].getHeight();
                        int leftX = com.alneFen.game.GameView.screenWidth / 2 - btnW / 2 - arrowW;
                        int arrowY = btnY - btnH / 2 - arrowH / 2 + 0x5;
                        if( isHitAt( leftX, arrowY, arrowW, arrowH, tx, ty ) )
                        {
                            // The left arrow sends -3 (previous) and the right arrow sends -4
                            // (next).
                            handleMenuKey( -3 );
                        }
                        else if( isHitAt( com.alneFen.game.GameView.screenWidth / 2 + btnW / 2, arrowY, arrowW, arrowH, tx, ty ) )
                        {
                            handleMenuKey( -4 );
                        }
                    }
                    break;
                case 3:
                    com.alneFen.game.GameScreen.handleGameMenuTouch( tx, ty );
                    break;
                case 4:
                    com.alneFen.game.GameScreen.handleSettingsTouch( tx, ty );
                    break;
                case 5:
                    com.alneFen.game.GameScreen.handleHelpTouch( tx, ty );
                    break;
                case 6:
                    com.alneFen.game.GameScreen.handleAboutTouch( tx, ty );
                    break;
                case 7:
                    board.handleTouch( tx, ty );
                    break;
                case 0xa:
                    com.alneFen.game.GameScreen.handleShopTouch( tx, ty );
                    break;
                case 0xb:
                    com.alneFen.game.GameScreen.handleTownSelectTouch( tx, ty );
                    break;
                case 12:
                    com.alneFen.game.GameScreen.handleHelpTouch( tx, ty );
                    break;
                case 13:
                    com.alneFen.game.GameScreen.handleBackTouch( tx, ty );
                    break;
                case 16:
                    com.alneFen.game.GameScreen.handleTownDetailTouch( tx, ty );
                    break;
                case 18:
                    com.alneFen.game.GameScreen.handleResultTouch( tx, ty );
                    break;
                case 19:
                    com.alneFen.game.GameScreen.handleCollectionTouch( tx, ty );
                    break;
                case 0x3b:
                    com.alneFen.game.GameScreen.handleFeatureMenuTouch( tx, ty );
                    break;
                case 75:
                    // Two 80x70 boxes sit in the bottom corners, lifted by offsetY. The left one
                    // sends -6 (exit) and the right one -7 (back), both through dispatchKey, so
                    // its mode check applies.
                    short rightX = (short) ( com.alneFen.game.GameView.screenWidth - 80 );
                    short buttonY = (short) ( com.alneFen.game.GameView.screenHeight - 70 - com.alneFen.game.GameView.offsetY );
                    int hitButton = -1;
                    short[][] buttonBoxes = new short[][] { new short[] { 0, buttonY, 80, 70 }, new short[] { rightX, buttonY, 80, 70 } };
                    for( int i = 0; i < buttonBoxes.length; i++ )
                    {
                        if( isHitAt( buttonBoxes[ i ][ 0 ], buttonBoxes[ i ][ 1 ], buttonBoxes[ i ][ 2 ], buttonBoxes[ i ][ 3 ], tx, ty ) )
                        {
                            hitButton = i;
                            break;
                        }
                    }
                    switch( hitButton )
                    {
                        case 0:
                            instance.dispatchKey( -6 );
                            break;
                        case 0x1:
                            instance.dispatchKey( -7 );
                            break;
                    }
                    break;
                case 99:
                    overlay.onTouch( tx, ty );
                    break;
            }
            // Clearing the press point after every release ends pressed highlights and prevents
            // stale hits.
            touchX = -1;
            touchY = -1;
        }
        else if( action == 2 )
        {
            switch( state )
            {
                case 4:
                    com.alneFen.game.GameScreen.handleSettingsDrag( tx );
                    break;
            }
        }
        // Runs for down, move and up events alike, except for releases that returned early above.
        return gestureDetector.onTouchEvent( event );
    }


    /**
     * Loop of the game thread. Each iteration locks the canvas, runs one update and draw under the
     * holder's monitor, renders the DrawQueue, posts the canvas in finally, then sleeps so the
     * frame takes at least 45 ms. It ends when stopped becomes true at the top of an iteration.
     */
    @Override
    public final void run()
            {
        Canvas canvas = null;
        while( !com.alneFen.game.GameView.stopped )
        {
            try
            {
                // lockCanvas can return null; images are still queued, fillScreen skips, and the
                // finally block posts nothing.
                canvas = com.alneFen.game.GameView.holder.lockCanvas(null);
                synchronized( com.alneFen.game.GameView.holder )
                {
                    // Runs every frame, whatever screen is shown.
                    MergeBoard.regenEnergy();
                    // A pending pay item is applied only when no overlay is open, and only once,
                    // since it is then reset to -1.
                    if( com.alneFen.game.GameView.pendingState >= 0 && mode == 0 )
                    {
                        PayMenu.selectItem( com.alneFen.game.GameView.pendingState );
                        com.alneFen.game.GameView.pendingState = -1;
                    }
                    com.alneFen.game.GameView.frameCounter++;
                    EffectManager.drawBlink();
                    switch( state ) {
                        case -5:
                            drawSplash( canvas, -5 );
                            break;
                        case -4:
                            drawSplash( canvas, -4 );
                            break;
                        case -3:
                            drawSplash( canvas, -3 );
                            break;
                        case -2:
                        {
                            int x = DrawQueue.cameraX;
                            int y = DrawQueue.cameraY;
                            DrawQueue.drawRect( x, y, com.alneFen.game.GameView.screenWidth, com.alneFen.game.GameView.screenHeight, 0xff000000, (byte) 9, 0 );
                            DrawQueue.drawBitmapRegion( 8, com.alneFen.game.GameView.screenWidth / 2 + x, com.alneFen.game.GameView.screenHeight / 2 + y - 36, 131, 0, 131, 73, (byte) 12, (byte) 1, 10000 );
                            DrawQueue.drawBitmapRegion( 8, com.alneFen.game.GameView.screenWidth / 2 + x, com.alneFen.game.GameView.screenHeight / 2 + y - 36, 131, 0, 131, 73, (byte) 9, (byte) 0, 10000 );
                            DrawQueue.drawText( "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", com.alneFen.game.GameView.screenWidth / 2 + x, com.alneFen.game.GameView.screenHeight / 2 + y, DrawQueue.getTextColor( 'B' ), (byte) 18, 10000 );
                            int answerColor = DrawQueue.getTextColor( 'A' );
                            DrawQueue.drawText( "\u662f", x + 5, com.alneFen.game.GameView.screenHeight + y - 5, answerColor, (byte) 33, 10000 );
                            DrawQueue.drawText( "\u5426", x + com.alneFen.game.GameView.screenWidth - 5, com.alneFen.game.GameView.screenHeight + y - 5, answerColor, (byte) 36, 10000 );
                            break;
                        }
                        case -1:
                        {
                            int right = DrawQueue.cameraX + com.alneFen.game.GameView.screenWidth;
                            int bottom = DrawQueue.cameraY + com.alneFen.game.GameView.screenHeight;
                            fillScreen( canvas, 0xff000000 );
                            DrawQueue.drawImage( 106 + com.alneFen.game.GameView.frameCounter / 2 % 3, right - 10, bottom - 10, (byte) 36, (byte) 0, 10000 );
                            DrawQueue.drawText( "\u8f7d\u5165\u4e2d" + "...", right - 15 - DrawQueue.imageWidth( 106 ), bottom - 15, DrawQueue.getTextColor( 'A' ), (byte) 36, 0x2710 );
                            break;
                        }
                        case 1:
                            fillScreen( canvas, 0xff000000 );
                            break;
                        case 2:
                            drawMainMenu();
                            break;
                        case 3:
                            board.render();
                            com.alneFen.game.GameScreen.drawGameMenu();
                            break;
                        case 4:
                            drawScreenBehind();
                            com.alneFen.game.GameScreen.drawSettingsPage();
                            break;
                        case 5:
                            drawScreenBehind();
                            com.alneFen.game.GameScreen.drawHelpPage();
                            break;
                        case 6:
                            drawMainMenu();
                            com.alneFen.game.GameScreen.drawAboutPage();
                            break;
                        case 7:
                            board.update();
                            board.render();
                            break;
                        case 10:
                            board.render();
                            com.alneFen.game.GameScreen.drawShopPage();
                            break;
                        case 11:
                            com.alneFen.game.GameScreen.drawTownSelect();
                            break;
                        case 12:
                            drawScreenBehind();
                            com.alneFen.game.GameScreen.drawRecipePage();
                            break;
                        case 13:
                            board.render();
                            com.alneFen.game.GameScreen.drawTaskPage();
                            break;
                        case 16:
                            com.alneFen.game.GameScreen.drawTownSelect();
                            com.alneFen.game.GameScreen.drawTownDetail();
                            break;
                        case 17:
                        {
                            fillScreen( canvas, 0xff000000 );
                            break;
                        }
                        case 18:
                            board.render();
                            com.alneFen.game.GameScreen.drawResultPanel();
                            break;
                        case 19:
                            drawScreenBehind();
                            com.alneFen.game.GameScreen.drawCollectionPage();
                            break;
                        case 27:
                        case 29:
                            board.render();
                            break;
                        case 45:
                            board.render();
                            com.alneFen.game.GameScreen.drawOptionsPage();
                            break;
                        case 52:
                        case 53:
                            board.render();
                            break;
                        case 59:
                            drawScreenBehind();
                            com.alneFen.game.GameScreen.drawFeatureMenu();
                            break;
                        case 75:
                        {
                            int y = DrawQueue.cameraY;
                            int x = DrawQueue.cameraX;
                            DrawQueue.drawRect( x, y, com.alneFen.game.GameView.screenWidth, com.alneFen.game.GameView.screenHeight, 0xff000000, (byte) 9, 0 );
                            DrawQueue.drawBitmapRegion( 8, com.alneFen.game.GameView.screenWidth / 2 + x, com.alneFen.game.GameView.screenHeight / 2 + y - 36, 131, 0, 131, 73, (byte) 12, (byte) 1, 10000 );
                            DrawQueue.drawBitmapRegion( 8, x + com.alneFen.game.GameView.screenWidth / 2, com.alneFen.game.GameView.screenHeight / 2 + y - 36, 131, 0, 131, 73, (byte) 9, (byte) 0, 10000 );
                            DrawQueue.drawText( "\u662f\u5426\u9000\u51fa\u6e38\u620f", DrawQueue.cameraX + com.alneFen.game.GameView.screenWidth / 2, DrawQueue.cameraY + com.alneFen.game.GameView.screenHeight / 2, DrawQueue.getTextColor( 'B' ), (byte) 18, 0x2710 );
                            GameScreen.drawBottomBar(true);
                            break;
                        }
                        case 99:
                            drawScreenBehind();
                            PayMenu.drawPayDialog( DrawQueue.cameraX, DrawQueue.cameraY );
                            break;
                        case 101:
                            com.alneFen.game.GameScreen.drawTownSelect();
                            com.alneFen.game.GameScreen.drawScorePage();
                            break;
                        case 102:
                            com.alneFen.game.GameScreen.drawTownSelect();
                            com.alneFen.game.GameScreen.drawSharePage();
                            break;
                        case 103:
                            com.alneFen.game.GameScreen.drawBackground();
                            break;
                    }
                    // The overlays are drawn above every state except 9.
                    if( state != 9 )
                    {
                        int x = DrawQueue.cameraX;
                        int y = DrawQueue.cameraY;
                        switch( mode ) {
                            case 1:
                                // Draws the message box: at step 2 the full box with its text,
                                // otherwise the bare box image moved down by popupOffsets/2 and
                                // faded by popupAlphas. A shown message stays at step 2 until
                                // dispatchKey moves it to 3.
                                if( textLines != null )
                                {
                                    int cx = com.alneFen.game.GameView.screenWidth / 2 + x;
                                    int cy = y + com.alneFen.game.GameView.screenHeight / 2;
                                    if( textStep == 2 )
                                    {
                                        // The message box is queued at 12000, above the 10000 used
                                        // for screen text; the fade uses 20000.
                                        DrawQueue.drawImage( 25, cx, cy, (byte) 18, (byte) 0, 12000 );
                                        DrawQueue.queueTextLines( textLines, cx, cy, textLines.length, DrawQueue.textSize + 5, (byte) 18, 12000 );
                                    }
                                    else
                                    {
                                        // Message box pop-in/out animation steps.
                                        Bitmap bmp = DrawQueue.bitmaps[ 25 ];
                                        DrawQueue.drawBitmapMatrix( bmp, cx - bmp.getWidth() / 2, cy - bmp.getHeight() / 2 + popupOffsets[ textStep ] / 2, null, popupAlphas[ textStep ], 12000 );
                                    }
                                    if( textStep != 2 )
                                    {
                                        textStep++;
                                    }
                                    if( textStep == 5 )
                                    {
                                        mode = 0;
                                    }
                                }
                                break;
                            case 8:
                                // The fade is not drawn over state 1, which only fills black.
                                if( state != 1 )
                                {
                                    // Alpha is timer*255/8: timer 4 gives 1020>>3 = 127, and timer
                                    // 8 gives 255, fully black.
                                    int alpha = transitionTimer * 0xff >> 0x3;
                                    DrawQueue.drawRect( x, y, com.alneFen.game.GameView.screenWidth, com.alneFen.game.GameView.screenHeight, alpha << 0x18, (byte) 9, 20000 );
                                    if( transitioning )
                                    {
                                        transitionTimer++;
                                        // At full black the queued action runs once; the timer
                                        // then counts down on later frames.
                                        if( transitionTimer >= 0x8 )
                                        {
                                            transitioning = false;
                                            MergeBoard.instance.queueAction( pendingType, pendingArg );
                                        }
                                    }
                                    else
                                    {
                                        transitionTimer--;
                                        if( transitionTimer <= 0 )
                                        {
                                            // The overlay closes when the fade-out ends. On the
                                            // board screen this is then checked: no empty cells
                                            // ends the game; otherwise freshly rolled tasks open
                                            // the task page (13), with the reward hint shown once
                                            // while MergeBoard.ready is set.
                                            mode = 0;
                                            if( state == 7 )
                                            {
                                                if( MergeBoard.emptyCount == 0 )
                                                {
                                                    MergeBoard.endGame();
                                                }
                                                else if( MergeBoard.tasksRolled )
                                                {
                                                    setState( (byte) 13 );
                                                    MergeBoard.tasksRolled = false;
                                                    if( MergeBoard.ready )
                                                    {
                                                        showMessage( new String[] { "完成全部任务后\\可获得金币奖励" } );
                                                        MergeBoard.ready = false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    // Renders everything queued this frame, after the screen and its overlays have
                    // been queued.
                    DrawQueue.render( canvas );
                }
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }
            finally
            {
                if( canvas != null )
                {
                    // Posting in finally releases the canvas even when a draw throws, so the next
                    // lockCanvas does not block.
                    holder.unlockCanvasAndPost( canvas );
                }
            }
            // Keep each frame at least 45 ms long.
            long now = System.currentTimeMillis();
            // Pacing: if a frame took 30 ms, it sleeps 15 ms and lastFrameTime moves to now+15, so
            // the next frame is measured from the end of the sleep. Frames longer than 45 ms do
            // not sleep.
            long elapsed = now - com.alneFen.game.GameView.lastFrameTime;
            com.alneFen.game.GameView.lastFrameTime = now;
            if( elapsed < 0x2d )
            {
                long sleep = ( 0x2d - elapsed );
                com.alneFen.game.GameView.lastFrameTime = ( com.alneFen.game.GameView.lastFrameTime + sleep );
                try
                {
                    Thread.sleep( sleep );
                }
                catch ( Exception ex )
                {
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * No-op; the buffer size is fixed in the constructor, so size changes need no handling.
     */
    @Override
    public final void surfaceChanged( SurfaceHolder surfaceHolder, int format, int width, int height )
    {
    }


    /**
     * stopped must be reset before the new thread starts, or its loop would exit at once after a
     * previous surfaceDestroyed.
     */
    @Override
    public final void surfaceCreated( SurfaceHolder surfaceHolder )
    {
        com.alneFen.game.GameView.stopped = false;
        com.alneFen.game.GameView.gameThread = new Thread( this );
        com.alneFen.game.GameView.gameThread.start();
        MusicPlayer.resumeMusic();
    }


    /**
     * The game thread sees stopped at the top of its next iteration and exits, so a frame already
     * in progress still completes.
     */
    @Override
    public final void surfaceDestroyed( SurfaceHolder surfaceHolder )
    {
        MusicPlayer.pauseMusic();
        com.alneFen.game.GameView.stopped = true;
    }

}
