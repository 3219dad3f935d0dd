/**
 * Tracks one animated sprite's position, facing and animation cursor, all driven by packed
 * per-animation words in animInfo and step bytes in frameIndices. update advances one step per
 * call, then loops or sets animationDone on the last step. updatePhysics sets the step and may
 * shift the position. draw renders the current step relative to the camera.
 */
public class Actor {

   public int x;
   public int y;
   public int facing;
   public int state;
   public int animation;
   public int frame;
   public boolean animationDone;
   public int limitIndex;
   public SpriteModel model;
   public static int[] sharedOffsets;
   public static byte[] sharedFrameData;
   public int[] animInfo;
   public byte[] frameIndices;


   public static void loadShared() {
      short length;

      sharedOffsets = new int[ length = MainCanvas.readShort() ];
      MainCanvas.readInts( sharedOffsets, length );

      sharedFrameData = new byte[ length = MainCanvas.readShort() ];
      MainCanvas.readBytes( sharedFrameData );
   }

   public void changeState( int mode, int anim ) {
      state = mode;
      playAnimation( anim );
   }

   public void update() {
      if ( animationDone )
         return;
      // Each animInfo word packs bit 24 as loop, bits 16–23 as step count and the low 16 bits as
      // an offset; 0x01050020 gives a looping five-step animation at offset 32.
      boolean looping = ( animInfo[ animation ] & 0x1000000 ) != 0;
      int maxStep = animInfo[ animation ] >> 16 & 0xff;
      if ( frame == maxStep - 1 ) {
         if ( looping )
            updatePhysics( 0 );
         else
            animationDone = true;
      }
      else
         updatePhysics( frame + 1 );
   }

   public void updatePhysics( int step ) {
      frame = step;
      int offset = animInfo[ animation ] & 0xffff;

      // frames with the 0x2000000 flag carry a position offset per step
      int dx = 0;
      byte dy = 0;
      if ( ( animInfo[ animation ] & 0x2000000 ) != 0 ) {
         // Flagged animations use four bytes per step (sprite, dx, dy, then one unread byte); dx
         // is mirrored when facing is nonzero.
         dx = frameIndices[ offset + ( frame << 2 ) + 1 ];
         if ( facing != 0 )
            dx = -dx;
         dy = frameIndices[ offset + ( frame << 2 ) + 2 ];
      }
      x += dx;
      y += dy;
   }

   public final void playAnimation( int idx ) {
      animation = idx;
      // Step 0's offset is applied here too, so restarting or looping moves the actor again.
      updatePhysics( 0 );
      animationDone = false;
   }

   public void draw() {
      int sprite = 0;
      int offset = animInfo[ animation ] & 0xffff;
      if ( ( animInfo[ animation ] & 0x2000000 ) != 0 )
         sprite = frameIndices[ offset + ( frame << 2 ) ];
      else
         sprite = frameIndices[ offset + frame ];
      model.draw( sprite, x - MainCanvas.game.cameraX, y - MainCanvas.game.cameraY, facing );
   }

   public final void readPlacement() {
      x = MainCanvas.readShort();
      y = MainCanvas.readShort();
      facing = MainCanvas.readByte();
      // Stays -1 when no segment lies below.
      limitIndex = platformAt( x, y );
   }

   // index of the nearest segment below the point that spans its x, or -1
   public static int platformAt( int posX, int posY ) {
      int idx = -1;
      short segs[] = MainCanvas.game.triangleData;
      int length = MainCanvas.game.triangleCount;
      short dist = 10000;

      for ( int i = 0; i < length; i++ ) {
         int y1 = segs[ i * 3 ];
         if ( y1 > posY )
            if ( y1 - posY <= dist ) {
               int left = segs[ i * 3 + 1 ];
               int right = segs[ i * 3 + 2 ];
               if ( left <= posX && posX <= right ) {
                  dist = (short) ( y1 - posY );
                  idx = i;
               }
            }
      }

      return idx;
   }

}
