/*
 * Loads a packed animation description and a packed image bundle from classpath resources, then
 * draws and steps sprites from them on a MIDP Graphics. loadAnimation fills the shared tables:
 * string tables, frameStarts and frameEnds (one tree whose entries index back into itself and down
 * to layers), per-frame delays and flags, and the layer value arrays; loadImages fills images. A
 * caller builds a short-array draw descriptor with newDrawDesc, then calls drawSprite or
 * drawSpriteStep each tick. Drawing goes from frame to layer range to drawLayer, which decodes
 * layer values with getLayerValue and either paints directly or forwards the layer to the
 * GameScene renderer. advanceFrame moves the descriptor's current frame by delay and play mode,
 * isSpriteFinished and getLoopCount read the loop state it keeps, and loadAnimation must succeed
 * before any descriptor is built.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationPlayer
{
    /**
     * When true, loadImages prints each image index and byte size as it decodes; the other log
     * lines in this class print regardless of it.
     */
    private static final boolean VERBOSE = true;
    
    public static final boolean ENABLED  = true;
    /**
     * Resource folder prefix; loadImages reads its whole image bundle from the single entry
     * png0.png under it.
     */
    public static final String  IMAGE_DIR = "/png/";
    
    /**
     * Static, so setting it stops advanceFrame for every player and every descriptor at once;
     * drawing still happens, but frames stop moving and no counters change.
     */
    public static boolean     paused       = false;
    
        /**
         * Screen rectangle that drawImageTiled and drawLayer reset the Graphics clip to before
         * narrowing it; it starts as a 240×320 area at the origin and is changed through setClip.
         */
        int   clipX  = 0;
        int   clipY = 0;
        int   clipWidth  = 240;
        int   clipHeight = 320;

    /**
     * Receives the descriptor and offsets for layer types 5 and 16 to 19, which drawLayer forwards
     * instead of drawing itself.
     */
    GameScene renderer;

    
    /**
     * Text tables from section type 2, indexed [table][line]; a type-4 layer picks one table and
     * draws a run of its lines.
     */
    String   [][] strings;
    /**
     * For each entry e of one shared tree, frameStarts[e] is the index of its first child and
     * frameEnds[e] that of its last, inclusive. Nodes lead to pages and pages to frames, each step
     * down adding an offset to the parent's start; a frame's children are indices into layers, as
     * drawFrames shows.
     */
    short         []frameStarts;
    /**
     * Because ends are inclusive, frameEnds[e]-frameStarts[e] is the highest valid child offset,
     * one less than the child count.
     */
    short         []frameEnds;
    /**
     * Per-frame delay counted in advanceFrame calls, indexed by frame index minus frameBase.
     */
    byte          []frameDelays;
    /**
     * Per-frame flag byte, indexed the same way as frameDelays and read through getStartFrameFlag
     * and getCurrentFrameFlag.
     */
    byte          []frameFlags;
    /**
     * Layer value arrays from section type 6; an entry stays null when the file gives it length 0,
     * and drawLayer skips such entries.
     */
    short         []layers   [];
    
    /**
     * Decoded images by bundle position; a null slot was either not wanted or has been freed, and
     * drawImage skips it through hasImage.
     */
    Image [] images    = null;

    /**
     * Index of the first leaf frame, subtracted from a frame index before looking up frameDelays
     * or frameFlags; set while section type 3 is read.
     */
    int frameBase;
    
    /**
     * Positive modes play forward and 0 holds one frame. Negating a mode plays it backward:
     * advanceFrame tests the bits of the negative value, so -1 still has PLAY_ONCE set, -2 has
     * PLAY_LOOP but not PLAY_ONCE, and -4 has neither and ping-pongs.
     */
    public static final int PLAY_STILL     = 0;
    public static final int PLAY_ONCE      = 1;
    public static final int PLAY_LOOP      = 2;
    public static final int PLAY_PING_PONG = 4;
    
    /**
     * These double as the backward forms of the play modes above; MINUS_ONE is also the "nothing
     * drawn yet" value of desc[7] and the "finished" value of desc[14].
     */
    public static final int MINUS_ONE     = -1;
    public static final int MINUS_TWO     = -2;
    public static final int MINUS_FOUR    = -4;
    /**
     * Compared as an int, so only 65535 keeps the descriptor's mode in changeDrawDescPage; a short
     * -1 arrives as -1 and selects backward play-once.
     */
    public static final int KEEP_PLAY_MODE = 0xFFFF;
    public static final short ZERO_SHORT  = 0;
    public static final short ONE_SHORT   = 1;
    
    public static final byte OP_0  = 0;
    public static final byte OP_1  = 1;
    public static final byte OP_2  = 2;
    public static final byte OP_3  = 3;
    public static final byte OP_4  = 4;
    public static final byte OP_5  = 5;
    public static final byte OP_6  = 6;
    public static final byte OP_7  = 7;
    public static final byte OP_8  = 8;
    public static final byte OP_9  = 9;
    public static final byte OP_10 = 10;
    public static final byte OP_11 = 11;
    public static final byte OP_12 = 12;
    public static final byte OP_13 = 13;
    public static final byte OP_14 = 14;
    public static final byte OP_15 = 15;

    /**
     * Size of a standard draw descriptor; newDrawDescWithSize appends extra slots after these 16.
     */
    public static final int DESC_LENGTH = 16;
    
    /**
     * Only stores the renderer; every table stays null until loadAnimation and loadImages run.
     */
    public AnimationPlayer (GameScene r) {
        renderer  = r;
    }
    
    
    /**
     * Reads a table as a row count byte, then for each row a length byte followed by that many
     * bytes. Counts are signed bytes, so up to 127 rows of up to 127 bytes can be described; a
     * count of 128 or more reads as negative and the array allocation throws.
     */
    byte [][] readByteTable (DataInputStream dis) throws Exception
    {
        byte [][] buffer = null;
        
        int len1 = dis.readByte();
        buffer = new byte [len1] [];
        for ( int i=0 ; i<len1 ; i=i+1 )
        {
            int len2 = dis.readByte();
            buffer [i] = new byte [len2];
            for ( int j=0 ; j<len2 ; j=j+1 )
            {
                buffer [i][j] = dis.readByte();
            }
        }
        return buffer;
    }
    
    /**
     * Decodes the bundle images chosen by preload, or all of them when preload is null, and
     * returns false if reading or decoding fails. A non-zero preload[i] wants image i; indices
     * past the end of preload count as unwanted.
     */
    public boolean loadImages (byte []preload)
    {
        boolean success = true;
        
        InputStream is = null;
        
        // With both a selection and earlier images, each unwanted image is released first, while
        // wanted images already decoded are kept and not decoded again.
        if ( preload != null && images != null ) {
            for ( int i=0 ; i<images.length ; i++ ) {
                if ( i>=preload.length || preload[i] == 0 )
                    images[i] = null;
            }
        }
        // Runs after the release above so memory held by freed images can be reclaimed before new
        // ones are decoded.
        System.gc();

        // Index of the next bundle entry in the stream; it moves forward by one for each entry
        // size read and is printed on failure to show which entry was reached.
        int iImgIndex = 0;
        try {
            is = getClass().getResourceAsStream(IMAGE_DIR +"png0.png");

            // A missing bundle skips loading entirely and the method still returns true.
            if ( is != null )
            {
                DataInputStream dis = 
                    new DataInputStream (is);
                // Bundle layout is a count byte, then per image a big-endian short byte length
                // followed by the encoded image bytes. The images array is sized from this count
                // only when none exists yet.
                byte iImgExists_Total = dis.readByte ();
                if ( images == null )
                {
                    images = new Image [iImgExists_Total];
                }

                // Entries are read in order; only the one matching the next
                // image that is missing and wanted gets decoded, others are skipped.
                int i = 0;
                while ( true )
                {
                    // The || short-circuits: when image i is wanted and missing, i is not
                    // incremented and the body reads one entry; otherwise i advances, and the body
                    // runs only to break at the end. With four images and preload {0,1,0,1}, i
                    // moves to 1, entry 0 is skipped, entry 1 decoded, i moves to 3, entry 2
                    // skipped, entry 3 decoded, then i reaches 4 and the loop ends.
                    if ( ( images[i] == null && ( preload == null || ( i < preload.length && preload[i] != 0 ) ) )
                        || ++i >= iImgExists_Total )
                    {
                        if ( i >= iImgExists_Total )
                        {
                            break;
                        }

                        // Each pass through the body consumes exactly one entry; while iImgIndex
                        // is below i the entry is skipped and the pass repeats for the same i.
                        short iSize = dis.readShort ();

                        if ( iImgIndex == i ) {
                            if (VERBOSE)
                                System.out.print
                                (  "preload image="+i
                                +" size="+ iSize
                                );

                            // The size is a signed short, so one entry can hold at most 32767
                            // bytes; createImage decodes the whole buffer.
                            byte []buff = new byte [iSize];
                            dis.readFully (buff, 0, iSize);
                            images
                                [iImgIndex]
                            = Image.createImage(buff, 0, iSize);
                              
                            if (VERBOSE)
                                System.out.println (" ok");
                            
                        } else 
                            dis.skipBytes(iSize);

                        iImgIndex++;
                    }
                }
            }
        } catch (Exception e)
          {
            // Any read, decode or index error ends up here; images decoded before the error stay
            // in the array.
            System.out.println 
                ("ERROR: In JavaPhoneAnimation.LoadImages"+
                " -> iImgIndex = "+iImgIndex+" Fail");
            
            success = false;
          } finally {
            // Closed on both paths; a close error is ignored so it cannot change the result.
            if (is != null) try { is.close(); } catch (Exception ignored) {}
          }
        if(success)
            System.out.println
                ("JavaPhoneAnimation.LoadImages Success");

        return success;
    }

    /**
     * Reads the resource named sFileName as a short section count followed by that many sections,
     * each a type byte and its data, and returns true only when all sections were read. A section
     * replaces any earlier table of the same type, so loading a second file overwrites the first.
     * A type byte other than 2 to 6 reads no further data.
     */
    public boolean loadAnimation (String sFileName)
    {
        boolean success = false;

        // A missing resource gives null here; wrapping it still works, but the first read throws
        // and the method returns false.
        InputStream is = 
            getClass().getResourceAsStream(sFileName);

        try
          {
            DataInputStream dis = 
                new DataInputStream(is);

            short wSection_Total = 
                dis.readShort();
            while ( wSection_Total > 0 )
              {
                byte byType = dis.readByte();

                // string tables
                if (byType == 2)
                  {
                    // Stored as a table count, then per table a line count and that many
                    // modified-UTF-8 strings, as readUTF reads them.
                    short wFile_Total = dis.readShort ();
                    strings = new String [wFile_Total] [];

                    for ( int i=0 ; i<wFile_Total ; i++ )
                    {
                        short wString_Total = 
                            dis.readShort ();
                        strings [i] = new String [wString_Total];
                        for ( int j=0 ; j<wString_Total ; j=j+1 )
                        {
                            
                            strings [i][j] = dis.readUTF();
                        }
                    }
                }
        
                // frame ranges per node
                if (byType == 3)
                  {
                    // Two separate counts are read, so frameStarts and frameEnds may differ in
                    // length; newDrawDesc checks nodes only against frameEnds.
                    short wFile_Total = dis.readShort();
                    frameStarts = new short [wFile_Total];
                    for ( int i=0 ; i<wFile_Total ; i+=1 )
                    {
                        frameStarts [i] = dis.readShort();
                    }
                    
                    short wLimit_Total = dis.readShort();
                    frameEnds = new short [wLimit_Total];
                    for ( int i=0 ; i<wLimit_Total ; i+=1 )
                    {
                        frameEnds[i] 
                            = dis.readShort ();
                    }
                    // frameStarts[0] is used as an index into frameStarts itself: if
                    // frameStarts[0] is 3 and frameStarts[3] is 40, frameBase is 40 and frame 42
                    // reads frameDelays[2]. An empty start list makes this read throw, and the
                    // load fails.
                    frameBase = frameStarts[frameStarts[0]];
                  }

                // frame delays
                if (byType == 4)
                  {
                    short wDelay_Total = 
                        dis.readShort();
                    this.frameDelays = new byte [wDelay_Total];
                    // readFully fills the whole array or throws, so a short file fails the load
                    // instead of leaving trailing zeros.
                    dis.readFully (this.frameDelays);
                  }

                // frame flags
                if (byType == 5)
                  {
                    short wMode_Total = 
                        dis.readShort ();
                    frameFlags = new byte [wMode_Total];
                    dis.readFully (frameFlags);
                  }

                // layer data
                if (byType == 6)
                  {
                    short wLayer_Total = 
                        dis.readShort ();
                    layers = new short [wLayer_Total] [];
                    
                    for ( int i=0 ; i<wLayer_Total ; i++ )
                    {
                        short wTotal_Layer = 
                            dis.readShort ();
                        // A length of 0 keeps a null slot, which drawLayer skips and getLayerValue
                        // reports as an error.
                        if ( wTotal_Layer > 0 )
                        {
                            layers [i] = 
                               new short [wTotal_Layer];
                            for ( int j=0 ; j<wTotal_Layer ; 
                                        j=j+1 )
                            {
                                layers[i][j]=
                                    dis.readShort();
                            }
                        }
                    }
                  }

                wSection_Total -= 1;
              }
            success = true;
          }
        catch (Exception e)
          {
            System.out.println
              ("ERROR: In JavaPhoneAnimation.LoadAni"+
               " -> LoadAni File FileName = "+sFileName+" "+e.toString());
          } finally {
            // is is null when the resource was missing; the exception close then throws is
            // swallowed here.
            try
            {
                is.close();
            }
            catch (Exception ignored)
            {
            }
          }
        
        if(success)
            System.out.println
                ("JavaPhoneAnimation.LoadAni "+sFileName+" Success");
        
        return success;
    }
        
    /**
     * Drops every loaded table and image so they can be reclaimed; frameBase and the clip keep
     * their values. Descriptors built earlier must not be drawn or advanced until loadAnimation
     * runs again, since those paths index the cleared arrays.
     */
    public void releaseData()
    {
        strings     = null;
        frameStarts  = null;
        frameEnds  = null;
        frameDelays = null;
        frameFlags  = null;
        layers  = null;

        images  = null;
    }

    /**
     * Returns false with a log line when no images are loaded or the index lies outside the array,
     * so drawing callers can pass any index.
     */
    public boolean hasImage (int iIndex)
    {
        if (images==null)
        {
            System.out.println("m_Image == null");
            return false;
        }
        if (iIndex<0||iIndex>=images.length)
        {
            System.out.println
            ("iIndex out of m_Image Range("+images.length+") iIndex="
             +iIndex);
            return false;
        }
        
        return images [iIndex] != null;
    }
    
    /**
     * Clears one slot so its image can be reclaimed and a later loadImages that wants it decodes
     * it again. Unlike hasImage this does not range-check, so iIndex must lie inside the images
     * array.
     */
    public void freeImage (int iIndex)
    {
        if (images == null)
        {
            System.out.println
                ("ERROR: In JavaPhoneAnimation.FreeImage"+
                " -> m_Image == null");
            return;
        }

        images [iIndex] = null;
    }


    /*
     * Draw descriptor layout:
     * [1],[2] position, [3] node, [4] page, [5] first frame offset,
     * [6] page node, [7] last drawn frame, [8] current frame,
     * [9],[10] frame range, [11] delay counter, [12] play mode,
     * [13] tick counter, [14] loop state, [15] loop limit.
     */
    public short [] newDrawDesc (int x, int y, int iNode, int iPage, int iPlayMode, int iMinFrame, int iMaxFrame, int iLoopLimit)
    {
        // Builds a fresh descriptor for one page of a node and returns null when the node, page or
        // frame range is invalid. The array starts zeroed, so KEEP_PLAY_MODE leaves the mode at
        // PLAY_STILL; desc[7] is set to -1 to mark that nothing has been drawn.
        short [] desc = new short [DESC_LENGTH];

        desc[1] = (short)x;
        desc[2] = (short)y;
        desc[3] = (short)iNode;
        desc[7] = (short)MINUS_ONE;

        // Only the upper bound comes from frameEnds.length; the node must also index frameStarts
        // inside changeDrawDescPage.
        int iCount = frameEnds.length ;
        if ( iNode < ZERO_SHORT 
          || iNode >= iCount )
        {
            System.out.println
                ("ERROR: In JavaPhoneAnimation.NewDrawDesc"+
                " -> iNode Out of Range "+"iNode="+iNode);
            return null;
        }
        else
        {
            if (!changeDrawDescPage(desc, iPage, iPlayMode, iMinFrame, iMaxFrame, iLoopLimit))
              {
                return null;
              }
        }

        return desc;
    }
    
        
    /**
     * Same as newDrawDesc with iSize extra shorts after the standard slots for the caller's own
     * state. There is no node range check here, so an invalid node throws an array index exception
     * from changeDrawDescPage instead of returning null.
     */
    public short [] newDrawDescWithSize (int x, int y, int iNode, int iPage, int iPlayMode, int iMinFrame, int iMaxFrame, int iLoopLimit, int iSize)
    {
        short [] desc = new short [DESC_LENGTH + iSize];

        desc[1] = (short)x;
        desc[2] = (short)y;
        desc[3] = (short)iNode;
        desc[7] = (short)MINUS_ONE;

        if (!changeDrawDescPage
                (desc, iPage, iPlayMode, iMinFrame, iMaxFrame, iLoopLimit))
          {
            return null;
          }

        return desc;
    }
    
    /**
     * Points an existing descriptor at another page of its node, recomputes its frame range and
     * current frame, and resets the delay, tick and loop counters; desc[7] keeps the last drawn
     * frame. Returns false for an out-of-range page or frame bound.
     */
    public boolean changeDrawDescPage (short [] desc, int iPage, int iPlayMode, int iMinFrame, int iMaxFrame, int iLoopLimit)
    {
        short iNode  = desc[3];

        // Pages are child offsets with an inclusive end, so a node with frameStarts 10 and
        // frameEnds 12 accepts pages 0, 1 and 2.
        if ( iPage < ZERO_SHORT 
          || iPage > frameEnds[iNode]-frameStarts[iNode] )
        {
            System.out.println
                ("ERROR: In JavaPhoneAnimation.ChangeDrawDescPage"+
                " -> iPage Out of Range("+(frameEnds[iNode]-frameStarts[iNode])+")"+
                " iNode="+iNode+"iPage="+iPage);
            return false;
        }

        // From here desc is written; a false return from the frame checks below leaves the page,
        // page node, mode, counters and loop limit changed while the range and current frame keep
        // their old values.
        desc[4 ] = (short)iPage;
        desc[6] = (short)(frameStarts[iNode]+iPage);

        if ( iPlayMode != KEEP_PLAY_MODE )
        {
            desc[12] = (short) iPlayMode;
        }

        desc[11] = ZERO_SHORT;
        desc[13] = ZERO_SHORT;

        // iLoopLimit is kept as the limit that isSpriteFinished compares the loops against.
        desc[15] = (short)iLoopLimit;
        // A negative iMinFrame or iMaxFrame means the last frame of the page. iMaxFrame may not be
        // below iMinFrame, so a negative iMinFrame forces iMaxFrame to the last frame too.
        if ( iMinFrame < ZERO_SHORT )
        {
            iMinFrame = frameEnds[desc[6]]-frameStarts[desc[6]];
        }
        if ( iMinFrame > frameEnds[desc[6]]-frameStarts[desc[6]] )
        {
            System.out.println
                ("ERROR: In JavaPhoneAnimation.NewDrawDesc"+
                " iMinFrame="+iMinFrame+" Out of range");
            return false;
        }
        if ( iMaxFrame < ZERO_SHORT )
        {
            iMaxFrame = frameEnds[desc[6]]-frameStarts[desc[6]];
        }
        if ( iMaxFrame < iMinFrame 
          || iMaxFrame > frameEnds[desc[6]]-frameStarts[desc[6]] )
        {
            System.out.println
                ("ERROR: In JavaPhoneAnimation.NewDrawDesc"+
                " iMaxFrame="+iMaxFrame+
                " Out of range");
            return false;
        }

        // Forward and stopped modes start at the low end, reverse modes at the high end. For a
        // page spanning 40 to 45, iMinFrame 1 and iMaxFrame -1 give the range 41 to 45, starting
        // at 41 forward or 45 backward.
        if ( desc[12] >= ZERO_SHORT )
        {
            desc[5 ] = (short)iMinFrame;
        }
        else
        {
            desc[5 ] = (short)iMaxFrame;
        }

        // The range is stored as absolute frame indices so advanceFrame can compare desc[8] with
        // it directly; getFrameOffset converts back to an offset.
        desc[9] = (short)(iMinFrame+frameStarts[desc[6]]);
        desc[10] = (short)(iMaxFrame+frameStarts[desc[6]]);

        desc[8] = (short)(frameStarts[desc[6]]+desc[5]);

        // Clearing the loop state also makes a sprite whose desc[14] was -1 playable again.
        desc[14] = ZERO_SHORT;
        
        return true;
    }


    /**
     * Sets the rectangle that later drawLayer and drawImageTiled calls reset the Graphics clip to;
     * nothing on a Graphics changes until one of them runs.
     */
    public void setClip (int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }
    
    public int getClipX ()
    {
        return clipX;
    }
    
    public int getClipY ()
    {
        return clipY;
    }

    public int getClipWidth ()
    {
        return clipWidth;
    }
    
    public int getClipHeight ()
    {
        return clipHeight;
    }


    /**
     * Draws the width×height region whose top-left is (x, y) in image index at screen position
     * (clipX1, clipY1). The clip is intersected, not reset, and stays narrowed afterwards;
     * drawLayer resets it before the next layer.
     */
    public void drawImage (Graphics g, int clipX1, int clipY1, int index, int x, int y, int width, int height)
    {
        if ( hasImage (index) == false )
        {
            return;
        }

        if ( g == null ) {
            return;
        }

        g.clipRect (clipX1, clipY1, width, height);
        // Shifting the image by (clipX1-x, clipY1-y) lines its pixel (x, y) up with the clip
        // corner; for clipX1 10 and x 32 the image is drawn at -22.
        g.drawImage (images [index],
                clipX1-x, clipY1-y, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Repeats one tile, taken from (tx, ty) in the image at width×height, in nVert rows of nHoriz
     * columns starting at screen (x, y). Each tile resets the clip to the player's clip before
     * narrowing it, so tiles do not limit one another; g is left clipped to the last tile.
     */
    public void drawImageTiled (Graphics g, int x, int y, int index, int tx, int ty, int width, int height, int nHoriz, int nVert)
    {
        if ( hasImage (index) == false )
        {
            return;
        }

        if ( g == null )
        {
            return;
        }

        int curClipX = x;
        for ( int i=0 ; i<nVert ; i=i+1 )
        {
            int saveClipX = curClipX;
            for ( int j=0 ; j<nHoriz ; j=j+1 )
            {
                g.setClip (clipX, clipY, clipWidth, clipHeight);
                g.clipRect (curClipX, y, width, height);
                g.drawImage
                    (images[index], curClipX-tx, y-ty, 
                    Graphics.TOP|Graphics.LEFT);
                curClipX += width;
            }
            y += height;
            // Each row restarts at the left edge x after y has moved down one tile height.
            curClipX = saveClipX;
        }
    }

    
    /*
     * shadowMode: bits 0-2 pick the shadow direction, bit 3 doubles it and
     * bits 4-7 pick the shadow style.
     */
    public void drawText (Graphics g, String text, int x, int y, int shadowMode, int offset, int textColor, int shadowColor, int anchor)
    {
        // The shadow is drawn first in shadowColor and the text last in textColor, so the text
        // sits on top; a null Graphics or text draws nothing.
        if ( g == null )
        {
            return;
        }
        if ( text == null )
        {
            return;
        }

        // Indexed by the low three bits of shadowMode, starting down-right and going round
        // clockwise as seen on screen.
        int [][] aryDir8 =
        {
            { 1, 1}, {0, 1}, {-1, 1},
            {-1, 0},
            {-1,-1}, {0,-1}, { 1,-1},
            { 1, 0},
        };

        int baseX           = aryDir8 [shadowMode & 7] [0];
        int baseY           = aryDir8 [shadowMode & 7] [1];
        int xDir            = baseX;

        if ( ( shadowMode&8 ) != 0 )
        {
            baseX <<= 1;
            baseY <<= 1;
        }
        // The shadow starts offset steps away and moves one step closer each pass, so offset 3
        // draws copies 3, 2 and 1 steps out as a solid trail. Example: shadowMode 0x09 picks
        // {0,1}, bit 3 doubles it to {0,2}, and offset 2 draws at dy 4 then 2. An offset of 0 or
        // less draws no shadow.
        int dx              = baseX*offset;
        int dy              = baseY*offset;
        int iDrawPos        = offset;
        g.setColor (shadowColor);

        while ( iDrawPos > ZERO_SHORT )
        {
            // Style 16 adds a copy one pixel further along xDir, the undoubled horizontal
            // direction, to thicken the shadow; style 32 draws four copies at ±dx horizontally and
            // ±dy vertically as an outline. Other style values draw no shadow copies.
            int shadowStyle = shadowMode & 0xF0;
            if ( shadowStyle == 0 )
            {
                g.drawString (text,x + dx, y + dy,anchor);
            }
            else 
            if ( shadowStyle == 16 )
            {
                g.drawString (text, x + dx, y + dy, anchor );
                g.drawString (text, x + dx + xDir, y + dy, anchor );
            }
            else 
            if ( shadowStyle == 32 )
            {
                g.drawString (text, x - dx, y,      anchor);
                g.drawString (text, x,      y - dy, anchor);
                g.drawString (text, x + dx, y,      anchor);
                g.drawString (text, x,      y + dy, anchor);
            }
            iDrawPos--;

            dx -= baseX;
            dy -= baseY;
        }
        g.setColor(textColor);

        g.drawString (text, x, y,anchor);
    }

    /**
     * Draws lines firstLine up to firstLine+displayCount-1, stopping at the end of the array, one
     * font height apart. A displayCount of 0 or less means every remaining line; a null entry
     * draws nothing but still takes a line of space.
     */
    public void drawTextLines (Graphics g, String []lines, int x, int y, int firstLine, int displayCount, int shadowMode, int offset, int textColor, int shadowColor, int anchor)
    {
        
        if ( g == null )
        {
            return;
        }
        if ( lines == null )
        {
            return;
        }
        if ( displayCount <= ZERO_SHORT )
        {
            displayCount = lines.length;            
        }

        int limit = firstLine+displayCount;
        for ( int i=firstLine ; i<limit 
            && i<lines.length ; i++ )
        {
            drawText
                (g, lines[i], x, y, shadowMode, offset, textColor, shadowColor, anchor);
            // The font set on g decides the spacing, so it must be chosen before this call.
            y += g.getFont().getHeight();
        }
    }   

    
    /**
     * Fills inside whatever clip g already has; color is a 0xRRGGBB int.
     */
    public void fillRectColor (Graphics g, int clipX1, int clipY1, int width, int height, int color)
    {
        if ( g == null )
        {
            System.out.println
                ("ERROR: In JavaPhoneAnimation.DrawClipImage"+
                " Graphics is null");
            return;
        }
        g.setColor (color);
        g.fillRect (clipX1, clipY1, width, height);
    }

    /**
     * Fills the box with horizontal bands step pixels tall, adding each delta to its component
     * after every band; the clip trims the last band. Components are not clamped and MIDP's
     * setColor(int, int, int) rejects values outside 0 to 255, so start values and deltas must
     * stay in range over all bands, and step must be positive for the loop to end.
     */
    public void drawGradientVertical (Graphics g, int x, int y, int width, int height, int r, int gv, int b, int deltaR, int deltaG, int deltaB, int step)
    {
        if ( g == null )
        {
            System.out.println
                ("ERROR: In JavaPhoneAnimation.DrawClipImage"+
                " Graphics is null");
            return;
        }

        // The clip is only narrowed, so the gradient also stays inside any clip the caller set,
        // and it is not restored afterwards.
        g.clipRect (x, y, width, height);
        int yLimit = y+height;
        while ( y < yLimit )
        {
            g.setColor (r, gv, b);
            g.fillRect (x, y, width, step);
            y  += step;
            r  += deltaR;
            gv += deltaG;
            b  += deltaB;
        }
    }

    /**
     * Mirrors drawGradientVertical with vertical bands step pixels wide, moving right, under the
     * same range and step rules.
     */
    public void drawGradientHorizontal (Graphics g, int x, int y, int width, int height, int r, int gv, int b, int deltaR, int deltaG, int deltaB, int step)
    {
        if ( g == null )
        {
            System.out.println
                ("ERROR: In JavaPhoneAnimation.DrawClipImage"+
                " Graphics is null");
            return;
        }

        g.clipRect (x, y, width, height);
        int xLimit = x+width;
        while ( x < xLimit )
        {
            g.setColor (r, gv, b);
            g.fillRect (x, y, step, height);
            x   += step;
            r   += deltaR;
            gv  += deltaG;
            b   += deltaB;
        }
    }

    /**
     * Hatches the box with 45-degree lines running down-right, two pixels apart horizontally.
     * Starting height pixels left of x fills the lower-left corner, since each line ends height
     * pixels right of its start.
     */
    public void drawDiagonalLines (Graphics g, int x, int y, int width, int height, int color)
    {
        if ( g == null )
        {
            System.out.println
                ("ERROR: In JavaPhoneAnimation.DrawClipImage"+
                " Graphics is null");
            return;
        }

        g.setColor (color);

        g.clipRect (x, y, width, height);
        int xLimit = x+width+height;
        for ( int i=x-height ; i<xLimit ; i=i+2 )
        {
            g.drawLine (i, y, i+height, y+height);
        }
    }

    /**
     * Draws a line every space pixels from the top of the box, so space must be positive; each
     * line's end pixel at x+width falls outside the clip.
     */
    public void drawHorizontalLines(Graphics g, int x, int y, int width, int height, int color, int space)
    {
        if ( g == null )
        {
            System.out.println 
                ("ERROR: In JavaPhoneAnimation.DrawClipImage"+
                " Graphics is null");
            return;
        }

        g.clipRect (x, y, width, height);
        int yLimit = height+y;
        int xLimit = width+x;
        g.setColor (color);
        while ( y < yLimit )
        {
            g.drawLine (x, y, xLimit, y);
            y   += space;
        }
    }

    /**
     * Like drawHorizontalLines, but each line steps every colour component by its delta, under the
     * same 0 to 255 rule as the gradients.
     */
    public void drawHorizontalLinesGradient(Graphics g, int x, int y, int width, int height, int r, int gv, int b, int deltaR, int deltaG, int deltaB, int space)
    {
        if ( g == null )
        {
            System.out.println
                ("ERROR: In JavaPhoneAnimation.DrawClipImage"+
                " Graphics is null");
            return;
        }

        g.clipRect (x, y, width, height);
        int yLimit = height+y;
        int xLimit = width+x;
        while ( y < yLimit )
        {
            g.setColor (r, gv, b);
            g.drawLine (x, y, xLimit, y);
            y += space;
            r += deltaR;
            gv+= deltaG;
            b += deltaB;
        }
    }

    /**
     * Vertical counterpart of drawHorizontalLines: a line every space pixels from the left edge,
     * with space positive.
     */
    public void drawVerticalLines (Graphics g, int x, int y, int width, int height, int color, int space)
    {
        if ( g == null )
        {
            System.out.println
                ("ERROR: In JavaPhoneAnimation.DrawClipImage"+
                " Graphics is null");
            return;
        }

        g.clipRect (x, y, width, height);
        int yLimit = height+y;
        int xLimit = width+x;
        g.setColor(color);
        while ( x < xLimit )
        {
            g.drawLine (x, y, x, yLimit);
            x += space;
        }
    }

    /**
     * Vertical counterpart of drawHorizontalLinesGradient.
     */
    public void drawVerticalLinesGradient(Graphics g, int x, int y, int width, int height, int r, int gv, int b, int deltaR, int deltaG, int deltaB, int space)
    {
        if ( g == null )
        {
            System.out.println
                ("ERROR: In JavaPhoneAnimation.DrawClipImage"+
                " Graphics is null");
            return;
        }

        g.clipRect (x, y, width, height);
        int yLimit = height+y;
        int xLimit = width+x;

        while ( x < xLimit )
        {
            g.setColor (r, gv, b);
            g.drawLine (x, y, x, yLimit);

            x += space;
            r += deltaR;
            gv+= deltaG;
            b += deltaB;
        }
    }

    // Value 0 is the layer type (low 10 bits); the high 6 bits give the index
    // from which values are taken from a referenced layer instead.
    public short getLayerValue(short[] layer, int index)
    {
        // A layer whose first value is exactly 1024 is an alias, and every lookup goes to
        // layers[layer[1]]. Otherwise values from the reference index on come from
        // layers[layer[refIndex]] at the same index. Example: layer[0] 3073 is type 1 with
        // reference index 3, so index 2 reads layer[2] and index 5 reads index 5 of
        // layers[layer[3]]. An index past the end logs the layer and yields 0.
        if(layer == null)
        {
            System.out.println("ERROR: In JavaPhoneAnimation.GetLayerData Layer is null");
            return ZERO_SHORT;
        }
        
        if(layer[0] == 1024)
        {
            return getLayerValue(layers[layer[1]], index);
        }
        else if(index == ZERO_SHORT)
        {
            return (short)(layer[0] & 1023);
        }
        else
        {
            // layer[0] is sign-extended when widened, but the mask keeps only bits 10 to 15, so
            // refIndex is 0 to 63, with 0 meaning no reference.
            int refIndex = (layer[0] & 64512) >> 10;
            if(refIndex != ZERO_SHORT && index >= refIndex)
                return getLayerValue(layers[layer[refIndex]], index);
            else
            if(layer.length <= index)
            {
                System.out.println("ERROR: In JavaPhoneAnimation.GetLayerData iIndex out of range, iIndex = " + index);
                for(int i = 0; i < layer.length; i++)
                {
                    System.out.println("\tLayer[" + i + "] = " + layer[i]);
                }

                return ZERO_SHORT;
            } else
            {
                return layer[index];
            }
        }
    }

    /**
     * Draws one layer at the offset by the type getLayerValue reports: 1 image region, 2 tiled
     * image, 4 text lines, 6 filled box, 7 and 8 gradients, 9 hatching, 10 to 13 line patterns; 5
     * and 16 to 19 go to the renderer with desc, and other types draw nothing. With g null, types
     * 6 to 13 are skipped but 5 and 16 to 19 are still forwarded.
     */
    public void drawLayer(Graphics g, short[] desc, int offsetX, int offsetY, short[] layer)
    {
        if(layer == null)
            return;
        // The alias is followed before the clip reset, so the target layer draws as if it were
        // listed here.
        if(layer[ZERO_SHORT] == 1024)
        {
            drawLayer(g, desc, offsetX, offsetY, layers[layer[ONE_SHORT]]);
            return;
        }
        // Resetting per layer undoes clip narrowing left by the previous layer's image or pattern
        // drawing.
        if(g != null)
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        short mode = getLayerValue(layer, 0);
        if(mode == 1)
        {
            // Values: 1 image, 2 and 3 screen position relative to the offset, 4 and 5 source
            // corner in the image, 6 and 7 region size.
            short imageIndex = getLayerValue(layer, 1);
            drawImage
                (       g
                    ,   offsetX + getLayerValue(layer, 2)
                    ,   offsetY + getLayerValue(layer, 3)
                    ,   imageIndex
                    ,   getLayerValue(layer, 4)
                    ,   getLayerValue(layer, 5)
                    ,   getLayerValue(layer, 6)
                    ,   getLayerValue(layer, 7)
                );
        } else
        if(mode == 2)
        {
            // Same values as type 1, plus 8 and 9 for the column and row counts of the tile grid.
            short imageIndex = getLayerValue(layer, 1);
            drawImageTiled
                (       g
                    ,   offsetX + getLayerValue(layer, 2)
                    ,   offsetY + getLayerValue(layer, 3)
                    ,   imageIndex
                    ,   getLayerValue(layer, 4)
                    ,   getLayerValue(layer, 5)
                    ,   getLayerValue(layer, 6)
                    ,   getLayerValue(layer, 7)
                    ,   getLayerValue(layer, 8)
                    ,   getLayerValue(layer, 9)
                );
        } else
        if( mode == 16 )
        {
            short index = getLayerValue(layer, 1);
            short df   = getLayerValue(layer, 2);
            // Value 3 packs two bytes forwarded as separate arguments, low byte first; each is
            // cast to a signed byte, so 128 to 255 arrive negative.
            short nodeAndSubNode = getLayerValue(layer, 3);
            renderer.drawLinkedAnimation
                (       g
                    ,   desc, offsetX, offsetY
                    ,   index, df
                    ,   (byte) (nodeAndSubNode & 255)
                    ,   (byte) ((nodeAndSubNode >> 8) & 255)
                );
        } else
        if( mode == 17 )
        {
            short index = getLayerValue(layer, 1);
            short df   = getLayerValue(layer, 2);
            short dup  = getLayerValue(layer, 3);
            // Values 1 to 4 pass through unchanged and value 5 is split into two bytes as in type
            // 16.
            short level = getLayerValue(layer, 4);
            short nodeAndSubNode = getLayerValue(layer, 5);
            renderer.drawLinkedAnimationPart
                (       g
                    ,   desc, offsetX, offsetY
                    ,   index, df, dup, level
                    ,   (byte) (nodeAndSubNode & 255)
                    ,   (byte) ((nodeAndSubNode >> 8) & 255)
                );
        } else
        if( mode == 18 )
        {
            short df = getLayerValue(layer, 1);
            // Value 2 is split into its low and high byte before forwarding.
            short shadowModeAndOffset = getLayerValue(layer, 2);
            renderer.drawLinkedValue
                (       g
                    ,   desc,   offsetX, offsetY
                    ,   df
                    ,   (byte) (shadowModeAndOffset & 255)
                    ,   (byte) ((shadowModeAndOffset >> 8) & 255)
                );
        } else
        if( mode == 19 )
        {
            short df = getLayerValue(layer, 1);
            short nodeAndSubNode = getLayerValue(layer, 2);
            renderer.drawLinkedIcon
                (       g
                    ,   desc
                    ,   offsetX, offsetY
                    ,   df
                    ,   (byte) (nodeAndSubNode & 255)
                    ,   (byte) ((nodeAndSubNode >> 8) & 255)
                );
        } else
        if(mode == 4)
        {
            // Values: 1 string table, 2 and 3 text position, 4 first line, 5 line count, 6 shadow
            // mode and 7 shadow offset as drawText reads them, 8 to 10 packed colours.
            short table = getLayerValue(layer, 1);
            short dx = getLayerValue(layer, 2);
            short dy = getLayerValue(layer, 3);
            short firstLine = getLayerValue(layer, 4);
            short lineCount = getLayerValue(layer, 5);
            short shadowMode = getLayerValue(layer, 6);
            short shadowOffset = getLayerValue(layer, 7);
            short textColorHigh = getLayerValue(layer, 8);
            short shadowColorHigh = getLayerValue(layer, 9);
            short colorLowBytes = getLayerValue(layer, 10);
            // The text colour is value 8 shifted up a byte plus the low byte of value 10, so 0x1234
            // and 0x56 give 0x123456. The shadow colour is built the same way from value 9 and the
            // high byte of value 10.
            int textColor = (textColorHigh << 8) + (colorLowBytes & 255);
            int shadowColor = (shadowColorHigh << 8) + ((colorLowBytes & 65280) >> 8);

            // An unloaded string set or a table index past the end skips this layer without
            // drawing.
            if (this.strings == null 
                || table >= this.strings.length)
            {
                return;
            }
            drawTextLines
                (       g
                    ,   this.strings [table]
                    ,   offsetX + dx
                    ,   offsetY + dy
                    ,   firstLine
                    ,   lineCount
                    ,   shadowMode
                    ,   shadowOffset
                    ,   textColor
                    ,   shadowColor
                    ,   Graphics.TOP | Graphics.LEFT
                );
        } else
        if(mode == 5)
        {
            short table = getLayerValue(layer, 1);
            short dx = getLayerValue(layer, 2);
            short dy = getLayerValue(layer, 3);
            short firstLine = getLayerValue(layer, 4);
            short lineCount = getLayerValue(layer, 5);
            short shadowMode = getLayerValue(layer, 6);
            short shadowOffset = getLayerValue(layer, 7);
            short textColorHigh = getLayerValue(layer, 8);
            short shadowColorHigh = getLayerValue(layer, 9);
            short colorLowBytes = getLayerValue(layer, 10);
            int textColor = (textColorHigh << 8) + (colorLowBytes & 255);
            int shadowColor = (shadowColorHigh << 8) + ((colorLowBytes & 65280) >> 8);
            // Same values as type 4 plus value 11; the table index goes to the renderer as is
            // rather than being looked up here.
            short curLine = getLayerValue(layer, 11);
            renderer.drawDynamicText
                (       g
                    ,   table
                    ,   desc
                    ,   offsetX, offsetY
                    ,   dx, dy
                    ,   firstLine, lineCount, shadowMode
                    ,   shadowOffset, textColor, shadowColor
                    ,   curLine
                );
        } else
        if(g != null)
            if(mode == 6)
            {
                short posX = getLayerValue(layer, 1);
                short posY = getLayerValue(layer, 2);
                short width = getLayerValue(layer, 3);
                short height = getLayerValue(layer, 4);
                short red = getLayerValue(layer, 5);
                short green = getLayerValue(layer, 6);
                // Value 5 gives the upper 16 bits of the 0xRRGGBB colour and value 6 is added as
                // the low byte, so 0x1234 and 0x56 give 0x123456; value 6 must be 0 to 255 or it
                // carries into the upper bits.
                int color = (red << 8) + green;
                fillRectColor
                    (       g
                        ,   offsetX + posX
                        ,   offsetY + posY
                        ,   width
                        ,   height
                        ,   color
                );
            } else
            if(mode == 7)
            {
                short posX = getLayerValue(layer, 1);
                short posY = getLayerValue(layer, 2);
                short width = getLayerValue(layer, 3);
                short height = getLayerValue(layer, 4);
                short red = getLayerValue(layer, 5);
                short green = getLayerValue(layer, 6);
                short blue = getLayerValue(layer, 7);
                // Values 5 to 7 each pack a colour component in the low byte and a signed per-band
                // delta in the high byte; 0xFE40 starts the component at 64 and lowers it by 2 per
                // band. Value 8 is the band size.
                byte deltaRed = (byte)((red >> 8) & 255);
                byte deltaGreen = (byte)((green >> 8) & 255);
                byte deltaBlue = (byte)((blue >> 8) & 255);
                short lines = getLayerValue(layer, 8);
                drawGradientVertical
                    (       g
                        ,   offsetX + posX
                        ,   offsetY + posY
                        ,   width
                        ,   height
                        ,   red & 255
                        ,   green & 255
                        ,   blue & 255
                        ,   deltaRed
                        ,   deltaGreen
                        ,   deltaBlue
                        ,   lines
                );
            } else
            if(mode == 8)
            {
                short posX = getLayerValue(layer, 1);
                short posY = getLayerValue(layer, 2);
                short width = getLayerValue(layer, 3);
                short height = getLayerValue(layer, 4);
                short red = getLayerValue(layer, 5);
                short green = getLayerValue(layer, 6);
                short blue = getLayerValue(layer, 7);
                // Same packing as type 7, with bands running left to right.
                byte deltaRed = (byte)((red >> 8) & 255);
                byte deltaGreen = (byte)((green >> 8) & 255);
                byte deltaBlue = (byte)((blue >> 8) & 255);
                short lines = getLayerValue(layer, 8);
                drawGradientHorizontal
                    (       g
                        ,   offsetX + posX
                        ,   offsetY + posY
                        ,   width
                        ,   height
                        ,   red & 255
                        ,   green & 255
                        ,   blue & 255
                        ,   deltaRed
                        ,   deltaGreen
                        ,   deltaBlue
                        ,   lines
                );
            } else
            if(mode == 9)
            {
                short posX = getLayerValue(layer, 1);
                short posY = getLayerValue(layer, 2);
                short width = getLayerValue(layer, 3);
                short height = getLayerValue(layer, 4);
                short red = getLayerValue(layer, 5);
                short green = getLayerValue(layer, 6);
                // Colour packed as in type 6.
                int color = (red << 8) + green;
                drawDiagonalLines
                    (       g
                        ,   offsetX + posX
                        ,   offsetY + posY
                        ,   width
                        ,   height
                        ,   color
                );
            } else
            if(mode == 10)
            {
                short posX = getLayerValue(layer, 1);
                short posY = getLayerValue(layer, 2);
                short width = getLayerValue(layer, 3);
                short height = getLayerValue(layer, 4);
                short red = getLayerValue(layer, 5);
                short green = getLayerValue(layer, 6);
                int color = (red << 8) + green;
                // Colour packed as in type 6; value 7 is the line spacing.
                short deltaLine = getLayerValue(layer, 7);
                drawHorizontalLines
                    (       g
                        ,   offsetX + posX
                        ,   offsetY + posY
                        ,   width
                        ,   height
                        ,   color
                        ,   deltaLine
                );
            } else
            if(mode == 11)
            {
                short posX = getLayerValue(layer, 1);
                short posY = getLayerValue(layer, 2);
                short width = getLayerValue(layer, 3);
                short height = getLayerValue(layer, 4);
                short red = getLayerValue(layer, 5);
                short green = getLayerValue(layer, 6);
                short blue = getLayerValue(layer, 7);
                // Components and deltas packed as in type 7; value 8 is the line spacing here
                // rather than a band size.
                byte deltaRed = (byte)((red >> 8) & 255);
                byte deltaGreen = (byte)((green >> 8) & 255);
                byte deltaBlue = (byte)((blue >> 8) & 255);
                short lines = getLayerValue(layer, 8);
                drawHorizontalLinesGradient
                    (       g
                        ,   offsetX + posX
                        ,   offsetY + posY
                        ,   width
                        ,   height
                        ,   red & 255
                        ,   green & 255
                        ,   blue & 255
                        ,   deltaRed
                        ,   deltaGreen
                        ,   deltaBlue
                        ,   lines
                );
            } else
            if(mode == 12)
            {
                short posX = getLayerValue(layer, 1);
                short posY = getLayerValue(layer, 2);
                short width = getLayerValue(layer, 3);
                short height = getLayerValue(layer, 4);
                short red = getLayerValue(layer, 5);
                short green = getLayerValue(layer, 6);
                int color = (red << 8) + green;
                // Packed as in type 10, with the lines vertical.
                short deltaLine = getLayerValue(layer, 7);
                drawVerticalLines
                    (       g
                        ,   offsetX + posX
                        ,   offsetY + posY
                        ,   width
                        ,   height
                        ,   color
                        ,   deltaLine
                );
            } else
            if(mode == 13)
            {
                short posX = getLayerValue(layer, 1);
                short posY = getLayerValue(layer, 2);
                short width = getLayerValue(layer, 3);
                short height = getLayerValue(layer, 4);
                short red = getLayerValue(layer, 5);
                short green = getLayerValue(layer, 6);
                short blue = getLayerValue(layer, 7);
                // Packed as in type 11, with the lines vertical.
                byte deltaRed = (byte)((red >> 8) & 255);
                byte deltaGreen = (byte)((green >> 8) & 255);
                byte deltaBlue = (byte)((blue >> 8) & 255);
                short lines = getLayerValue(layer, 8);
                drawVerticalLinesGradient
                    (       g
                        ,   offsetX + posX
                        ,   offsetY + posY
                        ,   width
                        ,   height
                        ,   red & 255
                        ,   green & 255
                        ,   blue & 255
                        ,   deltaRed
                        ,   deltaGreen
                        ,   deltaBlue
                        ,   lines
                );
            }
    }

    /**
     * Draws the layers of one frame from frameStarts[iPage] to frameEnds[iPage] inclusive, in
     * order, so later layers paint over earlier ones; iPage is any entry index of the tree, and
     * drawSprite passes desc[8].
     */
    public void drawFrames(Graphics g, short[] desc, int offsetX, int offsetY, int iPage)
    {
        for(int iPageIndex = frameStarts[iPage]; iPageIndex <= frameEnds[iPage]; iPageIndex++)
        {
            short[] layer = layers[iPageIndex];
            drawLayer(g, desc, offsetX, offsetY, layer);
        }

    }

    /**
     * Draws the current frame at the descriptor's position, records it in desc[7] for
     * getStartFrameFlag, then advances; one call per tick makes frame delays count in ticks.
     */
    public void drawSprite(Graphics g, short[] desc)
    {
        drawFrames
            (       g
                ,   desc
                ,   desc[1]
                ,   desc[2]
                ,   desc[8]
            );
        desc[7] = desc[8];
        advanceFrame(desc);
    }
    
    /**
     * Same as drawSprite with (absX, absY) added to the stored position.
     */
    public void drawSpriteAt(Graphics g, short[] desc, int absX, int absY)
    {
        drawFrames(g, desc, desc[1] + absX, desc[2] + absY, desc[8]);
        desc[7] = desc[8];
        advanceFrame(desc);
    }

    /**
     * Splits drawSprite into its two steps; desc[7] changes only when a frame is drawn, so
     * advancing without drawing leaves getStartFrameFlag on the last drawn frame.
     */
    public void drawSpriteStep
        (Graphics g, short[] desc, boolean drawFrame, boolean isAdvance)
    {
        if(drawFrame)
        {
            drawFrames(g, desc, desc[1], desc[2], desc[8]);
            desc[7] = desc[8];
        }
        if(isAdvance)
            advanceFrame(desc);
    }

    // Steps the current frame once its delay has passed. Play mode bit 0 stops
    // at the end, bit 1 loops, otherwise the direction reverses (ping-pong).
    public boolean advanceFrame(short[] desc)
    {
        if(paused)
            return false;

        // desc[13] counts every unpaused call, including those after the sprite finished, and
        // stops at 32767 rather than wrapping.
        if ( desc[13] < Short.MAX_VALUE )
        {
            desc[13] = 
                (short) (desc[13]+1) ;
        }
        if ( desc[14] < ZERO_SHORT )
        {
            return false;
        }

        // A frame with delay d stays for d calls: with delay 3 the first two calls return at
        // counts 1 and 2, and the third resets the count and steps. Delays of 0 or 1 step on every
        // call.
        desc[11] += ONE_SHORT ;
        if ( frameDelays[desc[8]-frameBase ] 
            > desc[11] 
            )
        {
            return true;
        }

        desc[11] = ZERO_SHORT;

        // Passing the end either stops with PLAY_ONCE, wraps and adds 2 to the loop state with
        // PLAY_LOOP, or turns round and adds 1. Adding 2 per wrap and 1 per turn makes desc[14]
        // halved the count of full cycles in either mode.
        if ( desc[12] > ZERO_SHORT )
        {
            desc[8] += ONE_SHORT;
            if ( desc[8] > desc[10] )
            {
                // PLAY_ONCE is tested before PLAY_LOOP, so mode 3 stops rather than loops.
                if ( ( desc[12]&PLAY_ONCE ) != 0 )
                {
                    desc[8] = desc[10];
                    desc[14] = MINUS_ONE;
                    return false;
                }
                if ( ( desc[12]&PLAY_LOOP ) != 0 )
                {
                    desc[8] = desc[9];
                    if ( desc[14] < Short.MAX_VALUE )
                    {
                        desc[14]=(short)(desc[14]+2);
                    }
                }
                else 
                {
                    // Turning round negates the mode and steps one frame back from the end,
                    // clamped for a one-frame range. Range 41 to 43 in mode 4 plays 41, 42, 43,
                    // then -4 plays 42, 41, then mode 4 resumes at 42 with desc[14] at 2.
                    desc[12] = (short) -desc[12];
                    desc[8] = (short)(desc[10]-1);
                    if ( desc[8] < desc[9] )
                    {
                        desc[8] = desc[9];
                    }
                    if ( desc[14] < Short.MAX_VALUE )
                    {
                        desc[14] ++ ;
                    }
                }
            }
        }
        else if ( desc[12]<0 )
        {
            // Backward modes mirror the forward ones against desc[9]; since bits are tested on the
            // negative value, -1 stops, -2 wraps to desc[10] and -4 turns round.
            desc[8] -= ONE_SHORT;
            if ( desc[8] < desc[9] )
            {
                if ( ( desc[12]&PLAY_ONCE ) != 0 )
                {
                    desc[8] = desc[9];
                    desc[14] = MINUS_ONE;
                    return false;
                }
                if ( ( desc[12]&PLAY_LOOP ) != 0 )
                {
                    desc[8] = desc[10];
                    if ( desc[14] < Short.MAX_VALUE )
                    {
                        desc[14] =
                        (short)(desc[14]+2);
                    }
                }
                else
                {
                    desc[12] = (short) -desc[12];
                    desc[8] = (short)(desc[9]+1);
                    if ( desc[8] > desc[10] )
                    {
                        desc[8] = desc[10];
                    }
                    if ( desc[14] < Short.MAX_VALUE )
                    {
                        desc[14] ++ ;
                    }
                }
            }
        }
        else    
        {
            // Mode 0 holds its frame for the delay, then marks the sprite finished, and later
            // calls return false at the loop-state check.
            desc[14] = MINUS_ONE;
            return false;
        }

        // true means the sprite is still running, whether or not the frame changed on this call.
        return true;
    }

    /**
     * Draws the frame at offset iPage under child iSubNode of node iNode, found by two lookups in
     * frameStarts, without changing descriptor state; desc only reaches layers forwarded to the
     * renderer.
     */
    public void drawNode(Graphics g, short[] desc, int offsetX, int offsetY, int iNode, int iSubNode, int iPage)
    {
        drawFrames
            (       g
                ,   desc
                ,   offsetX
                ,   offsetY
                ,   frameStarts[frameStarts[iNode] + iSubNode] + iPage
            );
    }

    /**
     * Goes one level deeper than drawNode: after node, child and frame it picks layer iLayerIndex
     * of that frame and draws only that layer.
     */
    public void drawLinkedFrame(Graphics g, short[] desc, int offsetX, int offsetY, int iNode, int iSubNode, int iPage, int iLayerIndex)
    {
        int iFrame = frameStarts[frameStarts[frameStarts[iNode] + iSubNode] + iPage] + iLayerIndex;
        short[] layer = layers[iFrame];
        drawLayer(g, desc, offsetX, offsetY, layer);
    }

    /**
     * Reads the flag of the last drawn frame, desc[7]; before the first draw desc[7] is -1, so
     * this is only valid after a draw.
     */
    public int getStartFrameFlag(short[] desc)
    {
        return frameFlags[desc[7] - frameBase];
    }

    /**
     * Reads the flag of desc[8], which after drawSprite is already the next frame to show.
     */
    public int getCurrentFrameFlag(short[] desc)
    {
        return frameFlags[desc[8] - frameBase];
    }

    /**
     * Delay of the current frame, counted in advanceFrame calls.
     */
    public int getCurrentFrameDuration(short[] desc)
    {
        return frameDelays[desc[8] - frameBase];
    }

    /**
     * One less than frameStarts[0], the same value loadAnimation uses to find frameBase.
     */
    public int getPageCount()
    {
        return frameStarts[0] - 1;
    }

    /**
     * With inclusive ends this is the highest valid offset under iPage, one less than its child
     * count; getLeafFrameCount adds the 1.
     */
    public int getFrameCount(int iPage)
    {
        return frameEnds[iPage] - frameStarts[iPage];
    }

    /**
     * Same measure for child iLayer of node iNode.
     */
    public int getNodeFrameCount(int iNode, int iLayer)
    {
        int iSubLayer = frameStarts[iNode] + iLayer;
        return frameEnds[iSubLayer] - frameStarts[iSubLayer];
    }

    /**
     * Counts the layers of one frame reached through node, child and frame lookups as a true
     * count: frameStarts 50 and frameEnds 52 give 3.
     */
    public int getLeafFrameCount(int iSuperiorPage, int iPage, int iLayerIndex)
    {
        int iSubPage = frameStarts[iSuperiorPage] + iPage;
        int iLayer = frameStarts[iSubPage] + iLayerIndex;
        return (frameEnds[iLayer] - frameStarts[iLayer]) + 1;
    }

    /**
     * Turns an absolute frame index back into an offset within the descriptor's page; with the
     * page starting at 40, frame 43 gives 3.
     */
    public int getFrameOffset(short[] desc, int iFrame)
    {
        return iFrame - frameStarts[desc[6]];
    }

    /**
     * Returns the same layer array drawLinkedFrame would draw for these arguments, without copying
     * it, so writes to it change the loaded data.
     */
    public short[] getFrameData(int iNode, int iSubNode, int iPage, int iFrame)
    {
        int iLayerIndex = 
            frameStarts
            [frameStarts[frameStarts[iNode] + iSubNode] + iPage] + iFrame;
        return layers[iLayerIndex];
    }
    

    /**
     * The stop mode is finished once stopped. Loop and ping-pong modes are measured in full loops
     * against desc[15]: with a limit of 2, loop mode finishes after two wraps and ping-pong after
     * four bounces. A limit of 0 or less never finishes. The PLAY_ONCE test sees negative modes in
     * two's complement, as in advanceFrame.
     */
    public static boolean isSpriteFinished(short[] desc)
    {
        if(desc[12] == ZERO_SHORT)
            return true;
        if((desc[12] & PLAY_ONCE) != 0)
            return desc[14] < 0;
        // desc[14] >> 1 is the full-cycle count that getLoopCount also returns.
        if(desc[15] > 0)
            return desc[14] >> 1 >= desc[15];
        return false;
    }
    

    /**
     * Full cycles completed: desc[14] of 5 gives 2. A finished PLAY_ONCE or still sprite holds -1
     * and reports 1, and a fresh descriptor reports 0.
     */
    public static int getLoopCount(short[] desc)
    {
        return desc[14] <= 0 ? -desc[14] : desc[14] >> 1;
    }
}
