/*
 * Sends game commands over HTTP and matches replies by sequence number. sendPacket frames a
 * command with a CRC-32 and queues it on outQueue. The first thread run on this object becomes a
 * dispatcher that takes one packet at a time into the shared payload field. On each retry it may
 * start another thread, which finds state already set and posts payload, pushing any response onto
 * inQueue. The dispatcher checks inQueue every two seconds and passes the outcome to the game's
 * reply handler.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class NetClient implements Runnable {
   /**
    * Stays 0 until the first run call; the thread that sees 0 becomes the dispatcher, and every
    * later thread only posts once.
    */
   byte state = 0;
   /**
    * Result for the current packet: -1 when a matching reply arrived, otherwise the attempt number
    * of the last unmatched reply, or 0 if none came.
    */
   byte status;
   short sequence = 0;
   ByteArrayOutputStream payload;
   Player current;
   String serverUrl;
   DataInputStream input;
   ObjectRingBuffer inQueue; // responses
   ObjectRingBuffer outQueue; // requests

   NetClient() {
      inQueue = new ObjectRingBuffer((byte) 16);
      outQueue = new ObjectRingBuffer((byte) 16);
      serverUrl = Game.midlet.getAppProperty("Game-Server");
      if (serverUrl == null) serverUrl = "203.0.113.4:8080/";
      
      // With flag 0x100 the URL is opened directly, so it needs a scheme; otherwise postRequest
      // posts to a fixed gateway and names this host in a header.
      if ((Game.flags & 0x100) != 0) {
         this.serverUrl = new StringBuffer().append("http://").append(this.serverUrl).toString();
      }

      Thread thread = new Thread(this);
      thread.start();
   }
   
   final void send(byte command, ByteArrayOutputStream buffer) {
      // Default policy: up to 64 two-second waits with a new post on every second one, so 32 posts
      // over about 128 seconds at most.
      sendPacket(command, buffer, (byte) 64, (byte) 2);
   }
   
   final void sendPacket(byte command, ByteArrayOutputStream buffer,
                         byte retries, byte interval) {
      try {
         ++sequence;

         // Frame layout: sequence (2 bytes), appId (2), userId (4), command (1), CRC-32 of the
         // body (4), body length (2), then the body, so 15 bytes precede the data.
         ByteArrayOutputStream header = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(header);
         out.writeShort(sequence);
         out.writeShort(Game.player.appId);
         out.writeInt(Game.player.userId);
         out.writeByte(command);
         
         byte[] data = buffer.toByteArray();
         
         out.writeInt(crc32(data, 0, data.length));
         out.writeShort(data.length);
         out.write(data);
         
         buffer.reset();
         
         Player packet = new Player((byte) 12);
         packet.setup(header, sequence, retries, interval);

         outQueue.push(packet, false);
         
      } catch (IOException err) {
      }
      
      synchronized(outQueue) {
         outQueue.notifyAll();
      }
   }
   
   
   public static void initCrcTable() {
      crcTable = new long[256];
      
      for (int idx = 0; idx < crcTable.length; ++idx) {
         long value = idx;
         for (int bit = 0; bit < 8; bit++) {
            value = ((value & 1L) == 1L) ? (value >> 1) ^ 0xEDB88320L : value >> 1;
         }
         crcTable[idx] = value;
      } 
   }

   
   public final void run() {
      if (state == 0) {
         state = 1;
         
         try {
            do {
               int attempt;
               byte limit;
               byte interval;
               
               // The size is checked again under the lock because sendPacket notifies while
               // holding it, so a push landing after the inner check cannot slip past the wait.
               if (this.outQueue.size == 0) {
                  synchronized (this.outQueue) {
                     if (this.outQueue.size == 0) this.outQueue.wait();
                  }
               } else {
                  this.status = 0;
                  this.current = (Player) this.outQueue.pop();
                  this.payload = (ByteArrayOutputStream)current.sink;

                  // run reads the retry limit from the low byte of the first id and the interval
                  // from the next byte; the second id is what a reply's first short must equal.
                  limit = (byte) (this.current.ids[0] & 0xFF);
                  interval = (byte) (this.current.ids[0] >>> 8);

                  for (attempt = 0; ((byte) attempt) < limit; ++attempt) {
                     // With interval 2, posts start on attempts 0, 2, 4 and so on, each on its own
                     // thread.
                     if ((attempt % interval) == 0) {
                        Thread thread = new Thread(this);
                        thread.start();
                     }

                     try {
                        Thread.sleep(2000L);
                     } catch (InterruptedException interruptedexception) {
                     }

                     while (inQueue.size != 0) {
                        this.input = new DataInputStream((InputStream) inQueue.pop());
                        // Only a reply whose first short equals the sequence counts. Mismatched
                        // and shorter replies are closed and dropped.
                        if (this.input.available() > 1 && this.input.readShort() == current.ids[1]) {
                           this.status = -1;
                           break;
                        } else {
                           this.status = (byte) attempt;
                           this.input.close();
                        }
                     }
                     
                     if (this.status < 0) {
                        break;
                     }
                  }
                  
                  this.payload.close();
                  // For a match, the handler gets the reply stream positioned just after its
                  // sequence short.
                  Game.handler.onReply(this.status, this.input);
               }
            } while (true);
         } catch (Exception exception) {
         }
         return;
      }
      
      postRequest();
   }

   
   private static int crc32(byte[] data, int offset, int limit) {
      // The register starts at all ones and the result is inverted; the third argument is an end
      // index, which equals the length because sendPacket passes offset 0.
      long crc = 0xFFFFFFFFL;
      int idx = offset;
      
      while (idx < limit) {
         crc = crcTable[(int) (((long) data[idx++] ^ crc) & 0xFFL)] ^ crc >> 8;
      }

      return (int) (crc ^ 0xFFFFFFFFL);
   }
   
   
   private void postRequest() {
      HttpConnection connection = null;
      OutputStream out = null;
      InputStream in = null;

      try {
         if ((Game.flags & 0x100) != 0) {
            connection = (HttpConnection) Connector.open(serverUrl, 3, true);
         } else {
            connection = (HttpConnection) Connector.open("http://10.0.0.172:80/", 3, true);
            connection.setRequestProperty("X-Online-Host", serverUrl);
         }

         connection.setRequestProperty("Connection", "Keep-Alive");
         connection.setRequestMethod("POST");

         out = connection.openOutputStream();
         out.write(payload.toByteArray());

         if ((in = connection.openInputStream()) != null) {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            int len;

            // The response is read whole in 1 KB chunks; an empty body queues nothing, so the
            // dispatcher sees no reply for that post.
            while ((len = in.read(buffer)) > 0) {
               result.write(buffer, 0, len);
            }

            if (result.size() > 0)
               inQueue.push(new ByteArrayInputStream(result.toByteArray()), false);
         }

      } catch (Exception exception) {
            // On a failed post, unless the pending slots are the primary ones, a timed message is
            // shown and the program exits after two seconds; otherwise only this attempt is lost.
            if (Widget.pendingSlots != Widget.primarySlots) {
               TextItem timer = new TextItem((byte) 13);

               timer.selected = true;
               timer.setTimedText("网络故障，程序将在2秒钟后退出", (byte) 20);
               
               Widget.placeInPending(timer);

               try {
                  Thread.sleep(2000L);
               } catch (InterruptedException e) {}

               Game.midlet.notifyDestroyed();
            }
      } finally {
         try {
            if (out != null) {
               out.close();
            }
            if (in != null) {
               in.close();
            }
            if (connection != null) {
               connection.close();
            }
         } catch (Exception ignored) {}
      }
   }
   
   
   static long[] crcTable;
}
