import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public final class GameController extends BaseCanvas implements Runnable
{
  //  handle a key press on the current scene
  public static final void advanceFrame(int action) throws Exception
  {
    int[] data = currentNodeData();
    //  the scene header holds the keys that move the focus
    boolean prevButton = action == sceneHeader[4];
    if(!prevButton && action != sceneHeader[5]) {
      switch(action)
      {
        case 2:
        case 5:
          switch(data[0])
          {
            //  update a scrolling list box
            case 4: {
              // Key 2 moves up the list and key 5 moves down; a move past either end is dropped,
              // not wrapped.
              int selected = data[4] + (action == 2 ? -1 : 1);
              if(selected >= 0 && selected < data[5]) {
                  data[4] = selected;
                  handleMenuEvent(1, currentScene, currentFrame);
              }
              break;
            }
          }
          return;

        case 8:
          if(!atStart)
              //  animation is still in progress
              break;
          switch(data[0])
          {
            case 2:
            case 5:
              handleMenuEvent(0, currentScene, currentFrame);
              return;

            //  update a switch
            case 3:
              // Flips the switch between 0 and 1.
              data[4] ^= 1;
              handleMenuEvent(4, currentScene, currentFrame);
              break;

            //  no use for this key here
            default:
              break;
          }
          break;
      }
      return;
    }

    //  select the previous/next control, wrapping around at either end
    int first = -1,
        prev  = -1;
    boolean found = false,
            wrapToLast = false;
    for(int i = -1; ++i < sceneNodes.size();)
    {
      Vector next = (Vector) sceneNodes.elementAt(i);
      int[] node = (int[]) next.elementAt(0);
      // Only nodes with both bit 0 and bit 1 set in their flags take part in focus order.
      if((node[2] & 3) != 3)
          //  this node is not a visible control
          continue;
      int id = node[1];
      if(first == -1)
          first = id;
      // This is the control after the current one, so it takes the focus.
      if(found) {
          currentFrame = id;
          return;
      }
      if(id == currentFrame)
      {
        if(prevButton) {
            if(prev != -1) {
                currentFrame = prev;
                return;
            }
            // The current control is the first one, so moving back wraps to the last control,
            // found once the loop ends.
            wrapToLast = true;
        }
        else
            found = true;
      }
      //  the last control seen so far
      prev = id;
    }
    if(wrapToLast && prev != -1)
        currentFrame = prev;
    // The current control was last, so moving forward wraps to the first.
    if(found && first != -1)
        currentFrame = first;
  }

  //  header length of each node type, followed from index 6 by its default flags
  private static final int[] ghostSpeeds;

  //  animate and draw the scene's nodes and update their positions,
  //  used e.g. in displaying a menu
  public static final void drawAnimated(Graphics g)
  {
    int y = sceneHeader[2];
    for(int n = -1; ++n < sceneNodes.size();)
    {
      Vector group = (Vector) sceneNodes.elementAt(n);
      int[] nodes  = (int[]) group.elementAt(0);
      if((nodes[2] & 1) == 0)
          //  this node is not visible
          continue;
      int aniProgress = nodes[3];
      switch(nodes[0])
      {
        //  just draw a layer
        case 0:
          drawGroup(g, (Vector) group.elementAt(1), nodes[4], nodes[5]);
          break;

        //  draw a scrolling menu list
        case 1: {
          if(busy)
              break;

          int target = accumulateOffset(currentScene, currentFrame);
          //  position between the previous and the target offset
          int yOffset = nodes[5] - (nodes[5] - nodes[7]) * aniProgress / nodes[8];
          if(nodes[5] != target) {
              //  scroll now
              boolean wasActive = animating;
              // If the list was already animating, the scroll restarts from the full duration so
              // it eases in from the current position; otherwise it jumps there at once.
              aniProgress = wasActive ? nodes[8] : 0;
              nodes[5] = target;
              nodes[7] = yOffset;
              yOffset = target - (target - yOffset) * aniProgress / nodes[8];
          }
          // The assignment is intentional: the animating flag is refreshed every frame from bit 4
          // of the selected node's flags.
          if(animating = (currentNodeData()[2] & 4) != 0) {
              drawGroup(g, (Vector) group.elementAt(1), 0, yOffset);
          }
          // Key 8 in advanceFrame is ignored until this list has finished scrolling.
          atStart = aniProgress == 0;
          if(aniProgress > 0)
              aniProgress--;
          break;
        }

        //  draw a button with its highlight animation
        case 2: {
          Vector[] frames = (Vector[]) group.elementAt(2);
          // Picks the highlight frame from the progress, clamped to the last frame; while busy the
          // first frame is shown.
          drawGroup(g, frames[busy ? 0 : aniProgress < frames.length ? aniProgress : frames.length - 1], 0, y);
          drawGroup(g, (Vector) group.elementAt(1), 0, y);
          if(currentFrame == nodes[1]) {
              if(atStart) {
                  if(aniProgress < nodes[4] - 1)
                      aniProgress++;
              }
              else if(aniProgress > 0) {
                  aniProgress--;
              }
          }
          else if(aniProgress > 0) {
              aniProgress--;
          }
          y += sceneHeader[3];
          break;
        }

        //  set on or off
        case 3: {
          boolean on = nodes[4] != 0;
          drawGroup(g, (Vector) group.elementAt(on ? 3 : 4), 0, y);
          drawGroup(g, (Vector) group.elementAt(on ? 1 : 2), 0, y);
          if(currentFrame == nodes[1]) {
              if(aniProgress < nodes[4] - 1)
                  aniProgress++;
          }
          else if(aniProgress > 0) {
              aniProgress--;
          }
          y += sceneHeader[3];
          break;
        }

        //  draw a horizontal slider
        case 4: {
          int value = nodes[4],
              range = nodes[5] - 1,
              trackWidth = nodes[6];
          drawGroup(g, (Vector) group.elementAt(1), 0, y);
          // The knob x is scaled from the value into the track width; with range 0 (a single step)
          // this divides by zero.
          drawGroup(g, (Vector) group.elementAt(2), value * trackWidth / range, y);
          if(currentFrame == nodes[1]) {
              if(aniProgress < nodes[4] - 1)
                  aniProgress++;
          }
          else if(aniProgress > 0) {
              aniProgress--;
          }
          y += sceneHeader[3];
          break;
        }

        //  show a cursor that blinks while its node is selected
        case 5: {
          Vector cursor = (Vector) group.elementAt(1);
          // Blinks the cursor: bit 2 of the counter hides it on two frames out of every four, but
          // only on the selected node.
          if(currentFrame != nodes[1] || (aniProgress & 2) == 0)
              drawGroup(g, cursor);
          aniProgress++;
          break;
        }
      }
      // Progress is kept in the node header so it survives between frames and is cleared in
      // loadScene.
      nodes[3] = aniProgress;
    }
  }

  //  draw the frame background and any other static layers
  public static final void drawStatic(Graphics g)
  {
    for(int n = -1; ++n < sceneNodes.size();)
    {
      Vector group = (Vector) sceneNodes.elementAt(n);
      int[] data = (int[]) group.elementAt(0);
      if((data[2] & 1) == 0)
          continue; //  not visible
      if(data[0] != 0)
          continue; //  not a layer
      drawGroup(g, (Vector) group.elementAt(1), data[4], data[5]);
    }
  }

 /* construct and manipulate scene nodes                                    */

  public static final Vector createGroup() {
    return createGroup(0, 0);
  }

  public static final Vector createGroup(int frame, int flags) {

    Vector group;
    int[] header;
    group = new Vector(2);
    group.addElement(header = new int[5]);
    header[0] = -1;
    header[1] = frame;
    header[2] = flags;
    header[3] = 0;
    header[4] = 0;
    return group;
  }

    public static final void addNode(Vector output, int frame, int x, int y, int w, int h, int flags) {
        int[] node = appendNode(output, null, -1, x, y, flags, w, 0, 0, w, h);
        node[1] = frame;
    }

  //  add a node then re-calculate the group size
  //  a node is made up of 9 int items
  public static final int[] appendNode(
      Vector output,
      Object gfxData,
      int gfxItem,
      int x, int y,
      int flags,
      int extra,
      int scrollX, int scrollY,
      int xSize, int ySize)
  {
    /* extract useful offsets */
    int[] node = new int[9],
          last = node;
    output.addElement(node);
    int offsetX = scrollX,
        offsetY = scrollY,
        originX = x,
        originY = y,
        w = xSize,
        h = ySize;
    //  apply the anchor flags
    if((flags & 1) != 0)
        originX -= w >> 1;
    else
    if((flags & 8) != 0)
        originX -= w - 1;
    if((flags & 2) != 0)
        originY -= h >> 1;
    else
    if((flags & 32) != 0)
        originY -= h - 1;
    node[2] = originX;
    node[3] = originY;
    int type;
    //  pick the node type from the kind of graphics data
    if(gfxData == null) {
      type = 3;
    }
    else if(gfxData instanceof Image) {
      Image image = (Image) gfxData;
      // A whole image with no scroll is drawn directly as type 0; anything else is a clipped
      // region, type 1.
      boolean wholeImage = w == image.getWidth() && h == image.getHeight()
                        && (offsetX | offsetY) == 0;
      type = wholeImage ? 0 : 1;
    }
    else if(gfxData instanceof int[]) {
      type = 2;
    }
    else {
      // Only null, an Image or an int array are accepted as graphics data.
      throw new IllegalArgumentException();
    }
    node[1] = gfxItem;
    node[0] = type;
    node[4] = extra;
    node[5] = offsetX;
    node[6] = offsetY;
    node[7] = w;
    node[8] = h;

    /* update size of group */
    int maxX = 0,
        maxY = 0,
        minX = 0,
        minY = 0,
        n;
    // Walks indices size-2, size-4, ... down to 1, so only every other node past the header feeds
    // the bounds; the header at index 0 is never read as a node.
    for(n = output.size(); (n -= 2) >= 1;)
    {
      node = (int[]) output.elementAt(n);
      x = node[2];
      y = node[3];
      w = node[7];
      h = node[8];
      if(x < minX) {
          minX  = x;
      }
      if(x + w > maxX) {
          maxX  = x + w;
      }
      if(y < minY) {
          minY = y;
      }
      if(y + h > maxY) {
          maxY = y + h;
      }
    }

    //  update size of group node list, return ref to the
    //  node just added
    node = (int[]) output.elementAt(0);
    // The group header's width and height are the span from the smallest to the largest node edge;
    // min and max start at 0, so the box always includes the group origin, e.g. nodes spanning x
    // -10..30 give width 40.
    node[3] = maxX - minX;
    node[4] = maxY - minY;
    return last;
  }

  public static final void drawGroup(Graphics g, Vector group) {

    drawGroup(g, group, 0, 0);
  }

  public static final void drawGroup(Graphics g, Vector group, int originX, int originY)
  {
    if(g == null)
        return;
    //  read group frame
    int[] frame = (int[]) group.elementAt(0);
    // Nodes are placed relative to the group frame, so its stored origin is subtracted from the
    // draw origin.
    int startX  = originX - frame[1],
        startY  = originY - frame[2];
    //  process each node
    for(int n = 0; ++n < group.size();)
    {
      frame = (int[]) group.elementAt(n);
      switch(frame[0]) {
      //  a whole image
      case 0: {
        Image gfx = getImage(frame[1]);
        g.drawImage(gfx,
            startX + frame[2],
            startY + frame[3],
            0);
          } break;

      //  part of an ARGB pixel array
      case 2: {
          int[] gfx = (int[]) getObject(frame[1]);
        g.drawRGB(gfx,
            frame[7] * frame[6] + frame[5],
            frame[7],
            startX + frame[2],
            startY + frame[3],
            frame[7],
            frame[8],
            true);
          } break;

      //  drawn by id into the node's box
      case 3: {
          drawCustom(g, frame[1],
            startX + frame[2],
            startY + frame[3],
            frame[7],
            frame[8]);
          } break;

      //  a filled rectangle in the node's colour
      case 4: {
          g.setColor(frame[1]);
          g.fillRect(startX + frame[2],
                  startY + frame[3],
                  frame[7],
                  frame[8]);
          } break;
      }
    }
  }

  public static final int[] currentNodeData() {
    return findNodeData(currentScene, currentFrame);
  }

  public static final int[] findNodeData(Vector scene, int frame)
  {
    Vector node = findNode(scene, frame);
    if(node == null)
        return null;
    return (int[]) node.elementAt(0);
  }

  public static final Vector findNode(Vector scene, int frame)
  {
    Vector items = (Vector) scene.elementAt(1);
    // Searches backwards, so if ids repeat, the last node added with that id wins.
    for(int n = items.size(); --n >= 0;)
    {
      Vector node = (Vector) items.elementAt(n);
      if(((int[]) node.elementAt(0))[1] == frame)
          return node;
    }
    return null;
  }

  public static final void setNodeId(Vector scene, int frame)
  {
    int[] nodes = (int[]) scene.elementAt(0);
    nodes[1] = frame;
    if(scene == currentScene)
        //  this scene is showing now
        currentFrame = frame;
  }

  public static final void setFlag(Vector scene, int frame, boolean on)
  {
    Vector node,
           items;
    int[] nodes;
    items = (Vector) scene.elementAt(1);
    for(int n = -1; ++n < items.size();) {
      node = (Vector) items.elementAt(n);
      nodes = (int[]) node.elementAt(0);
      if(nodes[0] != 2)
          continue; //  this node is not a button
      if(nodes[1] != frame)
          continue; //  this isn't the node we want
      // Clears only bit 0, the visibility bit, leaving the other flags untouched.
      nodes[2] &= 0xFFFFFFFE;
      if(on) {
          nodes[2] |= 1;
      }
      return;
    }
  }

  //  vertical position of a control: one row per visible control before it
  public static final int accumulateOffset(Vector scene, int stop)
  {
    Vector items = (Vector) scene.elementAt(1);
    int[] header = (int[]) scene.elementAt(0);
    int y        = header[2];
    for(int n = -1; ++n < items.size();)
    {
      int[] nodes = (int[]) ((Vector) items.elementAt(n)).elementAt(0);
      // Stops before the control itself, so its own row is not counted.
      if(nodes[1] == stop)
          break;
      if((nodes[2] & 3) == 3) {
          //  visible control
          y += header[3];
      }
    }
    return y;
  }

  public static final void setScene(Vector scene, int type)
  {
    loadMode = type;
    setScene(scene);
  }

  public static final void setScene(Vector scene)
  {
    if(currentScene != null)
    {
      int[] nodes = (int[]) currentScene.elementAt(0);
      // Only scenes of menu type 0 remember their selected control.
      if(menuIndex == 0) {
          //  store the selected control in the old scene's header
          //  so we can switch back to this scene
          nodes[1] = currentFrame;
      }
    }
    pendingScene = scene;
    if(scene == null) {
        currentScene = null;
    }
    else {
        dirty = 1;
        switch(loadMode) {
        case 0:
            if(currentScene == null || scene == currentScene) {
                loadSteps = 1;
            }
            else
                loadSteps = 2;
            break;

        case 1:
            if(currentScene == null || scene == currentScene) {
                // Loading into an empty or the same scene needs one pass; a change between two
                // scenes needs a pass out and a pass in.
                loadSteps = frameLimit + 1;
            }
            else
                loadSteps = frameLimit * 2 + 3 - 1;
            break;

        case 2:
            loadSteps = 1;
            break;

        case 4:
            if(currentScene != null && scene != currentScene) {
                loadSteps = frameLimit + 1;
            }
            else
                loadSteps = frameLimit + 1;
            break;
        }
    }
    layoutScreen();
  }

  //  load a scene
  //  clear any animation progress the scene's layers had
  public static final void loadScene()
  {
    Vector scene = pendingScene;
    currentScene = pendingScene;
    int[] nodes  = sceneHeader = (int[]) scene.elementAt(0);
    pendingScene = null;
    menuIndex = nodes[0];
    switch(menuIndex)
    {
      case 0:
        //  restore the stored cursor position
        currentFrame = nodes[1];
        break;
    }
    sceneNodes = (Vector) scene.elementAt(1);
    paintScreen(null);
    //  reset any animation
    atStart = true;
    // Clears the progress of every node so the new scene starts its animations over.
    for(int i = sceneNodes.size();;)
    {
      if(--i < 0)
          break;
      int[] data = (int[]) ((Vector) sceneNodes.elementAt(i)).elementAt(0);
      data[3] = 0;
    }
  }

  //  create a menu scene with its first row and row height
  public static final Vector createSprite(int x, int y, boolean loop)
  {
    Vector sprite = createSpriteData(loop);
    int[] nodes = (int[]) sprite.elementAt(0);
    nodes[2] = x;
    nodes[3] = y;
    return sprite;
  }

  //  create an empty menu scene
  public static final Vector createSpriteData(boolean loop)
  {
    Vector group = new Vector(2);
    group.setSize(2);
    int[] data = new int[6];
    data[0] = 0; //  remembers the selected control
    // Looping menus use keys 1 and 6 to move the focus, other menus keys 5 and 2.
    data[4] = loop ? 1 : 5; //  key selecting the previous control
    data[5] = loop ? 6 : 2; //  key selecting the next control
    group.setElementAt(data, 0);
    group.setElementAt(new Vector(), 1);
    return group;
  }

  public static final Vector createEmpty()
  {
    Vector group = new Vector();
    group.setSize(2);
    int[] header = new int[1];
    header[0] = 1;
    group.setElementAt(header, 0);
    group.setElementAt(new Vector(), 1);
    return group;
  }

  public static final void addChild(Vector parent, Vector child)
  {
    Vector parentContents = (Vector) parent.elementAt(1);
    int[] header = (int[]) child.elementAt(0);
    // A bare group (type -1) is wrapped in a layer node so every child of a scene has a node
    // header.
    if(header[0] == -1)
        child = createLayer(child, 0, 0);
    parentContents.addElement(child);
  }

  //  create a control object
  public static final Vector createNode(int type, int frame)
  {
    Vector node = new Vector(2);
    // The first six entries of the table give the header length per type, and entries 6 onwards
    // the starting flags.
    int[] header = new int[ghostSpeeds[type]];
    node.addElement(header);
    header[0] = type;
    header[1] = frame;
    header[2] = ghostSpeeds[type + 6];
    return node;
  }

  //  wrap content in a layer node
  public static final Vector createLayer(
      Vector content,
      int mode, int delay)
  {
    Vector layer = createNode(0, -1);
    int[] data   = (int[]) layer.elementAt(0);
    data[4] = mode;
    data[5] = delay;
    layer.addElement(content);
    return layer;
  }

  public static final Vector createBranch(
      int frame,
      Vector contents, Vector[] animation)
  {
    Vector intro = createNode(2, frame);
    ((int[]) intro.elementAt(0))[4] = animation.length;
    intro.addElement(contents);
    intro.addElement(animation);
    return intro;
  }

  //  count the buttons in a group that have their flag set
  public static final int countFlagged(Vector group)
  {
    int i = 0;
    Vector items = (Vector) group.elementAt(1);
    for(int n = -1; ++n < items.size();)
    {
      Vector item = (Vector) items.elementAt(n);
      int[] data = (int[]) item.elementAt(0);
      if(data[0] != 2)
          continue;
      if((data[2] & 1) != 0) {
        i++;
      }
    }
    return i;
  }

  public static final void selectFlagged(Vector group)
  {
    Vector items = (Vector) group.elementAt(1);
    for(int n = -1; ++n < items.size();)
    {
      Vector item = (Vector) items.elementAt(n);
      int[] data = (int[]) item.elementAt(0);
      if(data[0] != 2)
          continue;
      if((data[2] & 1) != 0) {
          setNodeId(group, data[1]);
          return;
      }
    }
  }

  //  check if a string appears in a csv list
  public static final boolean matchesList(String list, String item)
  {
    if(list == null
    || list.trim().equals(""))
        return false;
    // Matches the item alone, at the start, in the middle or at the end of the comma list; partial
    // names do not match.
    if(list.equals(item))
    	return true;
    if(list.indexOf(item + ",") == 0)
        return true;
    if(list.indexOf(","+item+",") != -1)
        return true;
    if(list.length() > item.length()) {
      int pos = list.indexOf("," + item);
      // Only a match that ends the list counts, e.g. in "a,bc" the item "bc" is found at 1, which
      // equals 4 - 2 - 1.
      if(pos == list.length() - item.length() - 1) {
          return true;
      }
    }
    return false;
  }

  public static final Object findRecord(int typeId, String packName, String id)
  {
    InputStream istr = "".getClass().getResourceAsStream(packName);
    DataInputStream data = new DataInputStream(istr);
    try
    {
      String blockId;
      blockId = (String) readValue(data);
      // Each block is an id followed by its length; blocks whose id differs are skipped whole. A
      // missing id runs to end of stream and returns null.
      for(int tag; !blockId.equals(id);) {
        tag = data.readInt();
        data.skip(tag);
        blockId = (String) readValue(data);
      }
      // Skips the length of the matching block and reads the first record tag within it.
      data.readInt();
      int testTag = data.readInt();
      for(int tag; testTag != typeId;) {
          data.skipBytes(1);
          tag = data.readInt();
          data.skip(tag);
          testTag = data.readInt();
      }
      //  found the desired branch
      return readValue(data);
    }
    catch(IOException e) { }
    finally {
      try {
        if(istr != null)
          istr.close();
      }
      catch(IOException e) { }
    }
    // Reached when the stream fails or ends before a match.
    return null;
  }

  public static final Object loadBzRecord(int typeId, boolean common)
  {
    String path = bundleBase + "." + bundleExtension;
    if(!common)
        path = bundleBase + "_" + (localeCode == null ? "en" : localeCode)
        		+ "." + bundleExtension;
    InputStream istr = "".getClass().getResourceAsStream(path);
    if(istr == null)
        return null;
    DataInputStream data = new DataInputStream(istr);
    try
    {
      int tag = data.readInt();
      // Records that do not match are skipped by their length until the wanted type is found.
      for(; tag != typeId;) {
        data.skipBytes(1);
        tag = data.readInt();
        data.skip(tag);
        tag = data.readInt();
      }
      //  found the desired branch
      return readValue(data);
    }
    catch(IOException e) { }
    finally {
      try {
        if(istr != null)
          istr.close();
      }
      catch(IOException e) { }
    }
    return null;
  }

  public static final Object readValue(DataInputStream istr)
  throws IOException
  {
    Object value;
    try {
        byte type = istr.readByte();
        int size = istr.readInt();
        if(type == 0
        || type == 1
        || type == 2) {
          byte[] buffer = new byte[size];
          // A single read may return fewer bytes than asked for; the rest of the buffer stays
          // zero.
          istr.read(buffer);
          if(type == 0) // String
            value = decodeUtf8(buffer, size);
          else if(type == 1) { // Image
              try {
                  value = Image.createImage(buffer, 0, size);
              }
              catch(Exception e) {
                  //  data of at most one byte fails without a report
                  value = null;
                  if(buffer.length > 1) {
                      e.printStackTrace();
                  }
              }
          }
          else // byte buffer
            value = buffer;
        }
        else if(type == 3) { //  list
            int count  = istr.readInt();
            //  create a buffer to hold the elements
            value = new Object[count];
            //  load each element
            for(int n = -1; ++n < count;) {
                ((Object[]) value)[n] = readValue(istr);
            }
        }
        else {
            value = null;
        }
    }
    catch(Error e) {
        e.printStackTrace();
        value = null;
    }
    return value;
  }

  public static final Vector splitList(String list, char sep)
  {
    Vector items = new Vector();
    if(list == null)
        return items;
    int p = 0,
        s = 0;
    // Every piece before a separator is kept as is, empty ones included; only the last piece is
    // trimmed, and dropped if empty.
    for(; (s = list.indexOf(sep, p)) >= 0; p = s + 1) {
        items.addElement(list.substring(p, s));
    }
    if(p < list.length()) {
        items.addElement(list.substring(p).trim());
    }
    return items;
  }

  public static final String[] toStringArray(Vector list)
  {
    String[] array = new String[list.size()];
    list.copyInto(array);
    // The vector is emptied after copying.
    list.removeAllElements();
    return array;
  }

  //  decode UTF-8 data
  public static final String decodeUtf8(byte[] data, int len)
  {
    // The output can never be longer than the input bytes, so len chars is enough.
    char[] chars = new char[len];
    int pos = 0;
    for(int i = 0; i < len; i++)
    {
      int b1 = data[i] & 0xFF;
      if(b1 <= 0x7F)
          chars[pos++] = (char) b1;
      else if(b1 >> 3 == 0x1E) { //  four-byte sequence
          // Four-byte code points above 0xFFFF do not fit in a char and are cut to their low 16
          // bits.
          char ch = (char) (b1 & 0x07);
          ch = (char) ((ch << 6) | (char) ((data[i + 1] & 0xFF) & 0x3F));
          ch = (char) ((ch << 6) | (char) ((data[i + 2] & 0xFF) & 0x3F));
          ch = (char) ((ch << 6) | (char) ((data[i + 3] & 0xFF) & 0x3F));
          chars[pos++] = ch;
          i += 3;
      }
      else if(b1 >> 4 == 0x0E) { //  three-byte sequence
          char ch = (char) (b1 & 0x0F);
          ch = (char) ((ch << 6) | (char) ((data[i + 1] & 0xFF) & 0x3F));
          ch = (char) ((ch << 6) | (char) ((data[i + 2] & 0xFF) & 0x3F));
          chars[pos++] = ch;
          i += 2;
      }
      else if(b1 >> 5 == 6) { //  two-byte sequence
          char ch = (char) (b1 & 0x1F);
          ch = (char) ((ch << 6) | (char) ((data[i + 1] & 0xFF) & 0x3F));
          chars[pos++] = ch;
          i++;
      }
    }
    // Continuation bytes met on their own fall through every branch and are dropped.
    return new String(chars, 0, pos);
  }

  private String text = "";
  private static byte[] byteBuffer;
  private static String[] stringTable;
  private static int[] intTable;
  private static byte[] byteData;
  private static byte[][] blockTable;
  private static Object[] cache;
  private static byte[][] bufferTable;
  public static byte flagByte;
  private static String storedText;
  public static String currentText;
  public static int dirty;
  public static final int configValue;
  public static int[] counters;
  public static GameModule module;
  private static Player[] players;
  private static InputStream[] playerStreams;
  public static Vector[] vectorTable;
  public static Vector auxVector;
  public static Image image;
  public static Sprite sprite;
  public static byte[][] byteBlocks;
  public static int frameLimit;
  //  scene being shown and scene waiting to be loaded
  public static Vector currentScene;
  public static Vector pendingScene;
  public static int menuIndex;
  public static int[] sceneHeader;
  public static Vector sceneNodes;
  //  id of the selected control
  public static int currentFrame;
  public static boolean animating;
  public static boolean atStart;
  public static boolean busy;
  public static Graphics screenGraphics;
  public static int loadMode;
  public static int loadSteps;
  public static String localeCode;
  public static String bundleBase;
  public static String bundleExtension;
  public static final GameData gameData;
  public static final short[][] shortTable;
}
