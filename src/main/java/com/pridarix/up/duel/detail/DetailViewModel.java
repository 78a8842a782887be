package com.pridarix.up.duel.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DetailViewModel {

    /**
     * Used twice: to pull the end point's Y up by this fraction of the view height, and as the
     * scale that getScaledOffset moves toward.
     */
    public static final float SCALE_FACTOR = 0.35f;

    /**
     * cache file name
     */
    public static final String CACHE_FILE_NAME = "duelscores.ser";

    /*
     * Offsets in DP used to compute the end points of the player avatars.
     * 
     * The Y value is reduced by SCALE_FACTOR times the view height.
     * 
     * The X offset is a fixed value (positive for own player, negative for
     * opponent).
     */
    private static final int BASE_OFFSET_DP = 38;
    private static final float SIDE_OFFSET_DP = 58;
    public static final String TAG = DetailViewModel.class.getSimpleName();
    /**
     * Shared by every getScores call.
     */
    private static final Scores EMPTY_SCORES = new Scores(0, 0);

    /**
     * singleton scores cache
     */
    private static final Map<String, Scores> scoresCache = loadScoresCache();

    /**
     * base Y of the end points in pixels
     */
    private float baseY;

    /**
     * horizontal offset of the end points in pixels
     */
    private float offsetX;

    private Player ownPlayer = new Player(PlayerType.PLAYER);
    private Player opponentPlayer = new Player(PlayerType.OPPONENT);

    public DetailViewModel(Context context, int ownScore, int opponentScore) {
        applyScores(context, ownScore, opponentScore);

        /* Get DP offsets converted to pixels. */
        baseY = Utils.dpToPx(BASE_OFFSET_DP, context);
        // Cast to int, so the X offset is whole pixels while baseY keeps its fraction; for
        // example, 58 dp at density 1.5 gives 87.
        offsetX = (int) Utils.dpToPx(SIDE_OFFSET_DP, context);
    }

    public Player getOwnPlayer() {
        return ownPlayer;
    }

    public Player getOpponentPlayer() {
        return opponentPlayer;
    }

    /**
     * Apply new player scores and set the offsets & scales of both players
     * from the score difference.
     * 
     * @param context
     *            UI Context used for calculating dp to pixels conversion
     * @param ownScore
     *            own player score
     * @param opponentScore
     *            opponent score
     */
    public void applyScores( Context context, int ownScore, int opponentScore ) {
        ownPlayer.score = ownScore;
        opponentPlayer.score = opponentScore;

        Player winner;
        Player loser;
        int sign;

        int diff = ownScore - opponentScore;
        // A tie counts the own player as winner with sign 1.
        if ( diff >= 0 ) {
            winner = ownPlayer;
            loser = opponentPlayer;
            sign = 1;
        } else {
            winner = opponentPlayer;
            loser = ownPlayer;
            sign = -1;
        }

        ScoreSizeDifference difference = ScoreSizeDifference
                .fromScoreDifference( diff );
        switch ( difference ) {
        case EQUAL:
            winner.setOffset( new Point( 0, 0 ) );
            loser.setOffset( new Point( 0, 0 ) );

            winner.setScale( 1 );
            loser.setScale( 1 );
            break;
        case SMALL:
            // sign flips the X shifts so they mirror when the opponent wins. At density 2, SMALL
            // gives the winner (6, -20) px and the loser (-6, 20) px; when the opponent wins, the
            // winner gets (-6, -20).
            winner.setOffset( new Point( (int) Utils.dpToPx( sign * 3,
                    context ), (int) Utils.dpToPx( -10, context ) ) );
            loser.setOffset( new Point( (int) Utils.dpToPx( sign * -3,
                    context ), (int) Utils.dpToPx( 10, context ) ) );

            winner.setScale( 1.1f );
            loser.setScale( 0.9f );
            break;
        case MEDIUM:
            winner.setOffset( new Point( (int) Utils.dpToPx( sign * 5,
                    context ), (int) Utils.dpToPx( -20, context ) ) );
            loser.setOffset( new Point( (int) Utils.dpToPx( sign * -5,
                    context ), (int) Utils.dpToPx( 20, context ) ) );

            winner.setScale( 1.15f );
            loser.setScale( 0.8f );
            break;
        case LARGE:
            winner.setOffset( new Point( (int) Utils.dpToPx( sign * 8,
                    context ), (int) Utils.dpToPx( -30, context ) ) );
            loser.setOffset( new Point( (int) Utils.dpToPx( sign * -8,
                    context ), (int) Utils.dpToPx( 30, context ) ) );

            winner.setScale( 1.2f );
            loser.setScale( 0.7f );
            break;
        }
    }

    /**
     * Call after layout. Before that, heights are 0 and window locations are not final.
     */
    public void setPlayerViews( View ownView, View opponentView ) {
        ownPlayer.setStartPoint( getWindowLocation( ownView ) );
        ownPlayer.setHeight( ownView.getHeight() );

        opponentPlayer.setStartPoint( getWindowLocation( opponentView ) );
        opponentPlayer.setHeight( opponentView.getHeight() );

        ownPlayer.setEndPoint( computeOffsetPoint( ownPlayer.getStartPoint(), ownView.getHeight(), true ) );
        opponentPlayer.setEndPoint( computeOffsetPoint( opponentPlayer.getStartPoint(), opponentView.getHeight(), false ) );
    }

    /**
     * Shares the given players' Point objects rather than copying them. Scores, scales and offsets
     * stay those of this model.
     */
    public void copyPlayerLayout( Player ownPlayer, Player opponentPlayer ) {
        this.ownPlayer.setStartPoint( ownPlayer.getStartPoint() );
        this.ownPlayer.setHeight( ownPlayer.getHeight() );

        this.opponentPlayer.setStartPoint( opponentPlayer.getStartPoint() );
        this.opponentPlayer.setHeight( opponentPlayer.getHeight() );

        this.ownPlayer.setEndPoint( ownPlayer.endPoint );
        this.opponentPlayer.setEndPoint( opponentPlayer.endPoint );
    }

    /**
     * Get window location of view on screen
     * 
     * @param v
     *            view to get window location for
     * @return point with x & y windows location
     */
    private static Point getWindowLocation( View v ) {
        int[] windowCoords = new int[ 2 ];
        v.getLocationInWindow( windowCoords );

        return new Point( windowCoords[ 0 ], windowCoords[ 1 ] );
    }

    /**
     * Compute point offset of view from point
     *
     * @param startPoint
     *            starting point offset
     * @param viewHeight
     *            height of player view
     * @param own
     *            indicates if this is an own player (true) or opponent (false)
     * @return point with offset
     */
    private Point computeOffsetPoint(Point startPoint, int viewHeight,
                                     boolean own) {
        int startX = Math.round(startPoint.x + (own ? offsetX : -offsetX));
        // The end Y ignores the start point. Example: baseY 76 px (38 dp at density 2) and height
        // 200 give 76 - 0.35 * 200 = 6.
        int startY = Math.round(baseY - SCALE_FACTOR * viewHeight);

        return new Point(startX, startY);
    }

    /**
     * Get scores for a day. Always returns scores with 0 points for player
     * and opponent.
     * 
     * @param day
     *            day to get scores for
     * @return scores with 0 points for player and opponent
     */
    public static Scores getScores( String day ) {
        // The day argument is ignored and the same shared instance is returned every time.
        return EMPTY_SCORES;
    }

    /**
     * Put scores for a day and trigger serialization of scores container
     * 
     * @param day
     *            day scores belong to
     * @param ownScore
     *            score of own player
     * @param opponentScore
     *            score of opponent
     */
    public static void putScores( String day, int ownScore, int opponentScore ) {
        // Replaces any earlier entry for the same day. In the insertion-ordered map, that keeps
        // the day's original position for eviction.
        scoresCache.put( day, new Scores( ownScore, opponentScore ) );

        // Each put starts its own save thread. saveScoresCache is synchronized, so the writes run
        // one at a time.
        new Thread( new Runnable() {
            @Override
            public void run() {
                saveScoresCache();
            }
        } ).start();
    }

    /**
     * Load scores cache from cache file or create new one
     * 
     * @return scores cache
     */
    @SuppressWarnings( "unchecked" )
    private static Map<String, Scores> loadScoresCache() {
        /* Holds at most 300 entries; the eldest are dropped. */
        Map<String, Scores> scoresMap = Collections
                .synchronizedMap( new LinkedHashMap<String, Scores>() {
                    private static final int MAX_ENTRIES = 300;

                    @Override
                    protected boolean removeEldestEntry( Map.Entry eldest ) {
                        // Inserting a 301st entry drops the earliest inserted one.
                        return size() > MAX_ENTRIES;
                    }
                } );

        File cacheFile = new File( ArmstrongApplication.getInstance()
                .getCacheDir(), CACHE_FILE_NAME );

        // A missing file leaves the map empty. A read failure is logged and the map also stays
        // empty, because putAll runs only after a full read.
        if ( cacheFile.exists() ) {
            try ( FileInputStream fileInputStream = new FileInputStream(
                    cacheFile ) ; ObjectInputStream objectInputStream = new ObjectInputStream(
                            fileInputStream ) ) {
                // Goes through the bounded map, so at most 300 entries survive even if the file
                // holds more.
                scoresMap.putAll( (Map<String, Scores>) objectInputStream
                        .readObject() );
            } catch ( IOException | ClassNotFoundException e ) {
                JBLog.error( TAG, "Could not load duel scores cache.", e );
            }
        }

        return scoresMap;
    }

    /**
     * Save scores container to file
     */
    private static synchronized void saveScoresCache() {
        File cacheFile = new File( ArmstrongApplication.getInstance()
                .getCacheDir(), CACHE_FILE_NAME );

        /* write a copy of the scores cache */
        Map<String, Scores> copyCache;
        synchronized ( scoresCache ) {
            copyCache = new HashMap<>( scoresCache );
        }

        // FileOutputStream truncates the previous file before the new map is written.
        try ( FileOutputStream fileOutputStream = new FileOutputStream(
                cacheFile ) ; ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                        fileOutputStream ) ) {
            objectOutputStream.writeObject( copyCache );
        } catch ( IOException e ) {
            JBLog.error( TAG, "Could not save duel scores to cache.", e );
        }
    }

    /**
     * Simple bean class that will populate player points.
     */
    public static class Player {
        private final PlayerType type;
        private Point startPoint;
        private int height;
        public int score;
        private float scale;
        private Bitmap avatar;
        private Point offset;
        private Point endPoint;

        public Player( PlayerType type ) {
            this.type = type;
        }

        public void setAvatar( Bitmap avatar ) {
            this.avatar = avatar;
        }

        public Bitmap getAvatar() {
            return avatar;
        }

        private void setOffset( Point offset ) {
            this.offset = offset;
        }

        public Point getOffset() {
            return offset;
        }

        private void setScale( float scale ) {
            this.scale = scale;
        }

        public float getScale() {
            return scale;
        }

        private void setStartPoint( Point startPoint ) {
            this.startPoint = startPoint;
        }

        public Point getStartPoint() {
            return startPoint;
        }

        private void setEndPoint( Point endPoint ) {
            this.endPoint = endPoint;
        }

        public int getHeight() {
            return height;
        }

        private void setHeight( int height ) {
            this.height = height;
        }

        /**
         * Get the translation of this player at a point in time.
         * 
         * @param time
         *            time point between 0.0 & 1.0
         * @return distance from start point towards end point at that time,
         *         shifted by the offset scaled by (1 - time)
         */
        public Point getPositionAt( float time ) {
            // Returns a displacement relative to startPoint, not an absolute position. The end
            // point, offset and start point must be set first. Example: start (100,500), end
            // (187,30), offset (6,-20), time 0.5 gives (44,-235) + (3,-10) = (47,-245).
            Point p = interpolate( startPoint, endPoint, time );
            p.offset(
                    Math.round( offset.x * (1f - time) ),
                    Math.round( offset.y * (1f - time) )
                    );
            return p;
        }

        private static Point interpolate( Point a, Point b, float time ) {
            int x = Math.round( (b.x - a.x) * time );
            int y = Math.round( (b.y - a.y) * time );
            return new Point( x, y );
        }

        /**
         * Get current player's scale moved from its scale towards
         * SCALE_FACTOR:
         * <p/>
         * translated scale = scale - (scale - SCALE_FACTOR) * diffPercentage;
         * 
         * @param diffPercentage
         *            fraction of the way towards SCALE_FACTOR
         * @return translated scale
         */
        public float getScaledOffset( float diffPercentage ) {
            float baseScale = DetailViewModel.SCALE_FACTOR;
            // Moves linearly from scale at 0 to SCALE_FACTOR at 1. Example: scale 1.2 and 0.5 give
            // 1.2 - 0.85 * 0.5 = 0.775.
            return scale - (scale - baseScale) * diffPercentage;
        }
    }

    /**
     * Simple class for holding scores for a day. Serializable so it can be
     * stored in file cache.
     * 
     */
    public static class Scores implements Serializable {
        public int playerScore;
        public int opponentScore;

        public Scores( int playerScore, int opponentScore ) {
            this.playerScore = playerScore;
            this.opponentScore = opponentScore;
        }

        @Override
        public boolean equals( Object o ) {
            if ( this == o )
                return true;
            if ( o == null || getClass() != o.getClass() )
                return false;

            Scores scores = (Scores) o;

            if ( opponentScore != scores.opponentScore )
                return false;
            return playerScore == scores.playerScore;

        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal scores hash equally.
            int result = playerScore;
            result = 31 * result + opponentScore;
            return result;
        }
    }
}
