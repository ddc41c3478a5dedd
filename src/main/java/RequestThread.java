/*
 * Runs a background worker that posts catalogue requests to one HTTP address and hands the decoded
 * replies back to a MoreGamesScreen. Callers set the address with setUrl and fill gameKey and
 * token, then queue work with enqueue. run takes one request at a time from the shared queue under
 * lock, writes a binary POST body and parses the reply with readValue and readInt32. Each result
 * lands in the screen's entry map or the current entry array, and the request is reported through
 * the screen's finishedRequest and requestOutcome. shutdown ends the loop at its next check of the
 * queue.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class RequestThread extends Thread {

  public String gameKey;
  public String token;

  /**
   * Counts reply bytes consumed after the leading size field. It is reset for each request so that
   * no length field can claim more than remains of expectedSize.
   */
  public int bytesRead;

  private MoreGamesScreen screen;
  private final Object lock = new Object();
  private String url;

  public boolean running = true;
  public boolean cancelled = false;

  public Vector queue = new Vector();
  public Object[] entry = null;

  public int timeout;

  /**
   * The size the server declares for the reply body. It is compared with free heap before parsing
   * and bounds every length and count in readValue.
   */
  public int expectedSize;

  public final void setUrl(String url) {
    this.url = url;
    if (this.url != null) {
      if (this.url.indexOf("http://") == -1) {
        this.url = "http://" + this.url;
      }
      String sub = this.url.substring(7, this.url.length());
      if (sub.indexOf("/") == -1) {
        this.url = this.url + "/";
      } else if (sub.indexOf("/") != sub.length() - 1 && sub.charAt(sub.length() - 1) == '/') {
        this.url = this.url.substring(0, this.url.length() - 1);
      }
    }
  }

  public RequestThread(MoreGamesScreen screen) {
    this.screen = screen;
  }

  /**
   * Type 0 jumps ahead of everything already queued, while other types wait at the back. notify
   * wakes run if it is blocked on an empty queue.
   */
  public final void enqueue(byte type, Object data) {
    synchronized (this.lock) {
      Object[] entry = new Object[2];
      entry[0] = new Byte(type);
      entry[1] = data;
      if (type == 0) {
        this.queue.insertElementAt(entry, 0);
      } else {
        this.queue.addElement(entry);
      }
      this.lock.notify();
    }
  }

  /**
   * A null queue is the stop signal: the wait loop in run exits, and the next check breaks out of
   * the thread's loop.
   */
  public final void shutdown() {
    synchronized (this.lock) {
      this.queue = null;
      this.lock.notify();
    }
  }

  public final void run() {
   while (this.running) {
      this.bytesRead = 0;
      HttpConnection connection = null;
      DataInputStream input = null;
      DataOutputStream output = null;
      try {
        {
          synchronized (this.lock) {
            while (this.queue != null && this.queue.size() == 0) {
              this.lock.wait();
            }
          }
          synchronized (this.lock) {
            if (this.queue == null) {
              break;
            }
            Object[] request = (Object[]) this.queue.elementAt(0);
            this.queue.removeElementAt(0);
            byte current = ((Byte) request[0]).byteValue();
            // Types 1 and 2 need an entry array. For other types, entry keeps the last one that
            // was set.
            if (current == 1 || current == 2) {
              this.entry = (Object[]) request[1];
              if (this.entry == null) {
                throw new Exception();
              }
            }
            this.screen.checkSelection(current, this.entry);
            this.timeout = 40000;
            // catalogueRequest holds the request in flight, and the finally block resets it to -1.
            GameController.catalogueRequest = current;
          }
          // Type 4 opens no connection. The continue still passes through finally, which resets
          // catalogueRequest and cancelled.
          if (GameController.catalogueRequest == 4) {
            this.screen.initLayout();
            continue;
          }
          connection = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE);
          if (this.timeout < 0) {
            throw new Exception();
          }
          connection.setRequestMethod(HttpConnection.POST);
          connection.setRequestProperty("Content-Type", "application/octet-stream");
          output = connection.openDataOutputStream();
          // Every body starts with the type byte and gameKey. Types 0 to 2 then append the entry
          // id, locale and token as listed, and other types send nothing more.
          output.writeByte(GameController.catalogueRequest);
          output.writeUTF(this.gameKey);
          if (GameController.catalogueRequest == 0) {
            output.writeUTF(GameController.localeCode);
            output.writeUTF(this.token);
          } else if (GameController.catalogueRequest == 1) {
            output.writeUTF((String) this.entry[0]);
            output.writeUTF(GameController.localeCode);
            output.writeUTF(this.token);
          } else if (GameController.catalogueRequest == 2) {
            output.writeUTF((String) this.entry[0]);
            output.writeUTF(this.token);
          }
          int status = connection.getResponseCode();
          if (status != HttpConnection.HTTP_OK) {
            throw new Exception();
          }
          input = connection.openDataInputStream();
          this.expectedSize = readInt32(input);
          // When the declared size does not fit in free heap, the screen's image cache is cleared
          // once and memory is measured again before giving up.
          long free = Runtime.getRuntime().freeMemory();
          if (free <= this.expectedSize) {
            this.screen.clearImageCache();
            free = Runtime.getRuntime().freeMemory();
          }
          if (free <= this.expectedSize) {
            if (GameController.catalogueRequest == 2) {
              this.entry[5] = this.screen.placeholderImage;
            }
            // Only when the screen is still in the state waiting on this reply does the
            // out-of-memory abort get reported as outcome 2.
            if ((GameController.catalogueRequest == 0 && this.screen.state == 7) || (GameController.catalogueRequest == 1
                && this.screen.state == 8) || (GameController.catalogueRequest == 2
                && this.screen.state == 3)) {
              this.screen.finishedRequest = GameController.catalogueRequest;
              this.screen.requestOutcome = 2;
            }
            // The "aborted" message stops the catch from also reporting a generic failure
            // (outcome 1).
            throw new Exception("aborted");
          }
          if (GameController.catalogueRequest == 0) {
            // A type 0 reply carries four values in a fixed order, with cancelled tested after
            // each one. The second value read is the first argument to mergeEntries.
            Object[] updatedEntries = (Object[]) readValue(input);
            if (this.cancelled) {
              throw new Exception("aborted");
            }
            Object[] sourceEntries = (Object[]) readValue(input);
            if (this.cancelled) {
              throw new Exception("aborted");
            }
            String groupOrder = (String) readValue(input);
            if (this.cancelled) {
              throw new Exception("aborted");
            }
            Object[] groupMembers = (Object[]) readValue(input);
            if (this.cancelled) {
              throw new Exception("aborted");
            }
            this.screen.mergeEntries(sourceEntries, updatedEntries, groupOrder, groupMembers);
          } else if (GameController.catalogueRequest == 1) {
            Object value = readValue(input);
            if (this.cancelled) {
              throw new Exception("aborted");
            }
            // An empty string clears fields 2 and 5 of the current entry and leaves the map
            // untouched.
            if ("".equals(value)) {
              this.entry[2] = null;
              this.entry[5] = null;
            } else {
              Object[] reply = (Object[]) value;
              // For an id already in the map, blank fields 3 and 4 are filled from the cached
              // entry, and empty or "not" values in 2 and 5 become null. A new id is stored
              // exactly as received.
              if (this.screen.entriesById.containsKey(reply[0])) {
                Object[] cached = (Object[]) this.screen.entriesById.get(reply[0]);
                if (reply[3] == null || reply[3].equals("")) {
                  reply[3] = cached[3];
                }
                if (reply[4] == null || reply[4].equals("")) {
                  reply[4] = cached[4];
                }
                if ("".equals(reply[2])) {
                  reply[2] = null;
                }
                if ("".equals(reply[5]) || "not".equals(reply[5])) {
                  reply[5] = null;
                }
              }
              this.screen.entriesById.put(reply[0], reply);
            }
          } else {
            // Any type other than 0, 1 and 4 reads one value into entry[5], and the string "not"
            // stores null there.
            Object value = readValue(input);
            if ("not".equals(value)) {
              this.entry[5] = null;
            } else {
              this.entry[5] = value;
            }
          }
          // Outcome 0 marks success; the screen picks up finishedRequest and requestOutcome on its
          // own thread.
          this.screen.finishedRequest = GameController.catalogueRequest;
          this.screen.requestOutcome = 0;
        }
      } catch (Exception exception) {
        exception.printStackTrace();
        // Other failures, such as a non-200 status, a missing entry array or a length out of
        // bounds, report outcome 1 with the type that was in flight.
        if (!"aborted".equals(exception.getMessage())) {
          this.screen.finishedRequest = GameController.catalogueRequest;
          this.screen.requestOutcome = 1;
        }
      } finally {
        // This runs after every request, type 4 included, so catalogueRequest is -1 whenever none
        // is active. Close failures are ignored.
        GameController.catalogueRequest = -1;
        this.cancelled = false;
        try {
          if (output != null) {
            output.close();
          }
          if (input != null) {
            input.close();
          }
          if (connection != null) {
            connection.close();
          }
        } catch (IOException exception) {}
      }
    }
  }

  /**
   * Reads a tag byte and a 4-byte length, counted as 5 bytes. Tags 0 to 2 then read that many
   * payload bytes, so the string "ab" consumes 7. Tag 3 reads a further element count, ignores the
   * length, and recurses once per element. Image data of two bytes or less, an image that fails to
   * decode, an unknown tag and any Error all yield null.
   */
  public final Object readValue(DataInputStream input) throws IOException {
    byte[] oneByte = new byte[1];
    try {
      input.readFully(oneByte, 0, 1);
      // Type tag: 0 string, 1 image, 2 raw bytes, 3 array of values
      byte tag = oneByte[0];
      int len = readInt32(input);
      this.bytesRead += 5;
      if (tag == 0 || tag == 1 || tag == 2) {
        if (len < 0 || len > this.expectedSize - this.bytesRead) {
          throw new IOException();
        }
        byte[] data = new byte[len];
        for (int i = 0; i < data.length; i++) {
          input.readFully(oneByte, 0, 1);
          data[i] = oneByte[0];
          this.bytesRead++;
        }
        if (tag == 0) {
          return new String(data, 0, len, "UTF-8");
        }
        if (tag == 1) {
          Image img = null;
          if (data.length > 2) {
            try {
              img = Image.createImage(data, 0, len);
            } catch (Throwable th) {}
          }
          return img;
        }
        if (tag == 2) {
          return data;
        }
        return null;
      }
      if (tag == 3) {
        int count = readInt32(input);
        this.bytesRead += 4;
        if (count < 0 || count > this.expectedSize - this.bytesRead) {
          throw new IOException();
        }
        Object[] out = new Object[count];
        for (int i = 0; i < count; i++) {
          out[i] = readValue(input);
        }
        return out;
      }
      return null;
    } catch (Error error) {
      return null;
    }
  }

  /**
   * Reads four bytes as a big-endian int, so 00 00 01 02 gives 258 and FF FF FF FF gives -1.
   */
  public final int readInt32(DataInputStream input) throws IOException {
    byte[] oneByte = new byte[1];
    byte[] bytes = new byte[4];
    for (int i = 0; i < 4; i++) {
      input.readFully(oneByte, 0, 1);
      bytes[i] = oneByte[0];
    }
    return (bytes[0] & 0xFF) << 24
        | (bytes[1] & 0xFF) << 16
        | (bytes[2] & 0xFF) << 8
        | bytes[3] & 0xFF;
  }
}
