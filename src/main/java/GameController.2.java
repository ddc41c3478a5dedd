import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

public final class GameController extends BaseCanvas implements Runnable
{
	private String						text = "";

	private static String[]				stringTable;
	private static int[]				counters;
	private static byte[][]				byteTable;

	private static Object[]				state;

	private static byte[]				secret;
	private static byte[]				currentSegment;
	private static byte[][]				responseBlocks;

	private static Object				rootNode;

	private static String				title;

	public static String				serverUrl;

	private static boolean				loaded;					// true: rootNode以下に応答存在

	private static String				requestType;

	public static int					statusCode;				// 応答ステータス

	public static boolean				hasData;				// true: loadに成功

	public static String				userId;

	public static String				playerName;

	public static String				extraInfo;

	public static GameCanvas			gameCanvas;

	public static boolean				busy;

	public static int					threadMode;				// スレッドの種別

	public static Thread				worker;

	public static boolean				signalPending;			// true: シグナル発行済み

	public static int					ghostCount;

	public static GameScreen			screen;

	// PNGのヘッダと終端
	private static final byte[]			pngSignature = new byte[]
		{
			(byte)0x89, (byte)'P', (byte)'N', (byte)'G', (byte)0x0d, (byte)0x0a, (byte)0x1a, (byte)0x0a,
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0d, (byte)'I', (byte)'H', (byte)'D', (byte)'R',
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)'I', (byte)'E', (byte)'N', (byte)'D',
			(byte)0xae, (byte)0x42, (byte)0x60, (byte)0x82
		};

	public static int[]					crcTable;

	public static int					randomSeed;

	public static App					app;

	public static BitmapFont			font;

	public static Display				display;

	public static MultiTapInput			input;

	public static long					startTime;

	public static int[]					itemPrices;
	public static byte[]				resultKey;

	public static Date					date;

	public static Calendar				calendar;

	public static long					playTime;

	public static String[]				names;

	public static int[]					itemValues;

	public static int					defaultIndex;

	public static int					cursorX;

	public static int					cursorY;

	public static String				vendor;
	public static String				vendorId;

	private static Player				player;

	public static int					errorCode;

	public static final boolean load()
	{
		// 本体に埋め込んだ /adc の内容を読み込む
		DataInputStream	in = new DataInputStream("".getClass().getResourceAsStream("/adc"));

		try
		{
			beginRequest(null);

			// 読み込む
			loaded = true;
			if (readPacket(in) == true)
			{
				// 接続先URLとアプリIDを取得
				serverUrl = readerAt(0).readUTF();
				title = readerAt(1).readUTF();

				// 通信に使用する情報が取得できたのでtrueに
				hasData = true;
			}
		}
		catch (Exception ex)
		{
			serverUrl = null;
			title = "<null>";
		}

		endRequest();

		return hasData;
	}

	public static final void beginRequest(String type)
	{
		requestType = type;
		loaded = false;
		rootNode = newNode(null, -3);
	}

	public static final boolean endRequest()
	{
		boolean result = loaded ? true : sendRequest();

		loaded = false;
		rootNode = null;

		return result;
	}

	public static final int nodeId(Object node)
	{
		return ((int[])((Object[])node)[0])[0];
	}

	public static final DataInputStream readerAt(int id) throws IOException
	{
		return readerFor(rootNode, id);
	}

	public static final Object findNodeAt(int id)
	{
		return findNode(rootNode, id);
	}

	public static final DataOutputStream writerAt(int id)
	{
		return writerFor(rootNode, id);
	}

	public static final Object addChildNode(int id)
	{
		return newNode(rootNode, id);
	}

	// idが一致するノードのデータを読み出す
	public static final DataInputStream readerFor(Object node, int id) throws IOException
	{
		return new DataInputStream(new ByteArrayInputStream(((byte[])((Object[])findNode(node, id))[1])));
	}

	public static final Object findNode(Object node, int id)
	{
		return findNextNode(node, id, true);
	}

	// node以下のidが一致するノードを列挙して取得
	// idが-1なら任意のノード、-2なら現在位置のノードと同じid
	// firstがfalseなら現在位置の続きから探す
	public static final Object findNextNode(Object node, int id, boolean first)
	{
		// 応答データが未受信なら受信する
		if (loaded == false)
		{
			sendRequest();
		}

		Object[]	os = (Object[])node;
		int[]		is = (int[])os[0];

		Vector		vector;
		int			size;

		if ((size = (vector = (Vector)os[3]).size()) > 0)
		{
			int pos		= is[1];
			int currid	= nodeId(vector.elementAt(pos));

			if (id == -2)
			{
				id = currid;
			}

			if (first || pos >= size || id != currid)
			{
				pos = -1;
			}

			while (++pos < size)
			{
				Object child = vector.elementAt(pos);

				if (id == -1 || nodeId(child) == id)
				{
					is[1] = pos;
					return child;
				}
			}
		}

		return null;
	}

	// 子ノードを取得
	public static final Object firstChild(Object node)
	{
		int id = 0;

		if (node != null)
		{
			id = nodeId(node);
			node = findNextNode(node, -1, true);
		}

		return wrapNode(node, id);
	}

	// 兄弟ノードを取得
	public static final Object nextSibling(Object node)
	{
		int id = 0;

		if (node != null)
		{
			id = nodeId(node);
			node = findNextNode(node, -2, false);
		}

		return wrapNode(node, id);
	}

	public static final Object wrapNode(Object node, int id)
	{
		if (node != null && nodeId(node) != ++id)
		{
			Vector vector = new Vector();
			vector.addElement(node);

			node = newNode(null, id);
			((Object[])node)[3] = vector;
		}

		return node;
	}

	public static final void incrementCount(Object node)
	{
		newNode(node, nodeId(node) + 1);
		((int[])((Object[])node)[0])[1] ++;
	}

	public static final DataOutputStream writerFor(Object node, int id)
	{
		Vector		vector = (Vector)((Object[])node)[3];
		Object		child;
		int			parentid = nodeId(node);

		if (vector.size() > 0 && nodeId(child = vector.lastElement()) == parentid + 1)
		{
			vector = (Vector)((Object[])child)[3];
		}

		Object[] os = new Object[4];

		((int[])(os[0] = new int[2]))[0] = id;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		os[2] = stream;
		vector.addElement(os);

		return new DataOutputStream(stream);
	}

	public static final Object newNode(Object parent, int id)
	{
		Object[] os = new Object[4];
		((int[])(os[0] = new int[2]))[0] = id;
		os[3] = new Vector();

		if (parent != null)
		{
			((Vector)((Object[])parent)[3]).addElement(os);
		}

		return os;
	}

	// サーバーへの通信
	public static final boolean sendRequest()
	{
		DataOutputStream out = null;

		loaded = false;

		HttpConnection	http	= null;
		DataInputStream	in		= null;

		try
		{
			// 通信用インスタンスの準備
			http = (HttpConnection)Connector.open(serverUrl);
			http.setRequestMethod(HttpConnection.POST);

			// リクエストprop
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			http.setRequestProperty("X-Ver", vendorId);
			http.setRequestProperty("X-App-id", title);

			if (userId != null)
			{
				http.setRequestProperty("X-User-uid", userId);
			}
			http.setRequestProperty("X-R-type", requestType);
			http.setRequestProperty("X-Locale", gameCanvas.getLocale());

			// ベンダーIDが設定されている場合のみ送る
			if (vendor.equals(new String("")) == false)
			{
				http.setRequestProperty("X-Vendor", vendor);
			}

			// データ送信
			writePacket(out = http.openDataOutputStream());
			out.close();out = null;

			// 通信完了待ち
			if (http.getResponseCode() == HttpConnection.HTTP_OK)
			{
				// 応答データを得る
				in = http.openDataInputStream();

				// 応答を読み取る
				loaded = http.getLength() == 0 || readPacket(in);

				// レスポンスステータス取得
				statusCode = http.getHeaderFieldInt("X-Status", HttpConnection.HTTP_BAD_REQUEST);
			}
			else
			{
				statusCode = HttpConnection.HTTP_BAD_REQUEST;
			}
		}
		catch (Exception ex)
		{
			statusCode = HttpConnection.HTTP_BAD_REQUEST;
		}
		finally
		{
			if (in != null)
			{
				try { in.close(); } catch (Exception ex) { }
			}
			if (out != null)
			{
				try { out.close(); } catch (Exception ex) { }
			}
			if (http != null)
			{
				try { http.close(); } catch (Exception ex) { }
			}
		}

		return loaded;
	}

	// 応答データの処理
	public static final boolean readPacket(DataInputStream in) throws IOException
	{
		try
		{
			int seed = in.readInt();

			int mask;
			int mul = in.readInt()	^ (mask = seed * -seed);
			int key;
			int mod = in.readInt()	^ (key = mask * -mask);

			int length;

			if ((length = in.readInt()) < 0 || length > (1 << 21))
			{
				throw new IOException();
			}

			byte[] data = new byte[length];

			in.readFully(data);

			{
				for (int index = length; --index >= 0; )
				{
					data[index] ^= key = key * mul % mod;
				}

				if (in.readInt() != checksum(data, 0))
				{
					return false;
				}
			}

			in = new DataInputStream(new ByteArrayInputStream(data));
			readNodes(in, (Vector)(((Object[])rootNode)[3] = new Vector()), data.length);
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
		}

		return true;
	}

	// 送られてきたデータからノードを取り出す
	public static final void readNodes(DataInputStream in, Vector vector, int length) throws IOException
	{
		while (length > 0)
		{
			Object[] os = new Object[4];
			int id			= in.readUnsignedShort();
			((int[])(os[0] = new int[2]))[0] = id;

			int length2		= in.readUnsignedShort();
			length -= 4 + length2;

			if ((id & 0x8000) != 0)
			{
				Vector vector2 = new Vector();
				readNodes(in, vector2, length2);
				os[3] = vector2;
			}
			else
			{
				byte[] data;
				in.readFully(data = new byte[length2]);
				os[1] = data;
			}

			vector.addElement(os);
		}
	}

	// 要求データの送信
	public static final void writePacket(DataOutputStream out) throws IOException
	{
		Vector	vector	= new Vector();
		int		length	= collectNode((Object[])rootNode, vector) - 4;

		// 最上位ノードのヘッダは送らない
		vector.removeElementAt(vector.size() - 1);

		int mod = 2796203;

		try
		{
			int hash;

			out.writeInt(0);
			out.writeInt(125);
			out.writeInt(mod ^ 0);

			hash = 0;

			for (int index = vector.size(); --index >= 0; )
			{
				hash = checksum((byte[])vector.elementAt(index), hash);
			}

			// 鍵が0のため内容は変わらない
			for (int index = -1, size = vector.size(); ++index < size; )
			{
				byte[] data = (byte[])vector.elementAt(index);

				for (int i = data.length; --i >= 0; )
				{
					data[i] ^= 0;
				}
			}

			out.writeInt(length);

			for (int index = vector.size(); --index >= 0; )
			{
				out.write((byte[])vector.elementAt(index));
			}

			out.writeInt(hash);
		}
		finally
		{
			if (out != null)
			{
				try { out.close(); } catch (IOException ex) { }
			}
		}
	}

	public static final int collectNode(Object[] node, Vector vector) throws IOException
	{
		Vector	children = (Vector)node[3];
		int		length = 0;

		if (children != null)
		{
			int	base = vector.size();

			// 全ての子ノードをまとめられたか
			boolean	end = false;

			int	id = -1;

			for (int index = children.size(); --index >= 0 && nodeId((Object[])children.elementAt(index)) == ((int[])node[0])[0] + 1; )
			{
				// 子ノード
				Object[]	child	= (Object[])children.elementAt(index);
				Vector		other	= (Vector)child[3];

				if (other == null || other.size() != 1)
				{
					break;
				}

				Object[] cchild = (Object[])other.elementAt(0);
				if (id == -1)
				{
					id = nodeId(cchild);
				}
				else if (id != nodeId(cchild))
				{
					break;
				}

				length += collectNode(cchild, vector);

				if (index == 0)
				{
					end = true;
				}
			}

			if (end == false)
			{
				// まとめられないので全ての子ノードを個別に書き出す
				vector.setSize(base);
				length = 0;

				for (int index = children.size(); --index >= 0; )
				{
					length += collectNode((Object[])children.elementAt(index), vector);
				}
			}
		}
		else
		{
			byte[] data = ((ByteArrayOutputStream)node[2]).toByteArray();
			vector.addElement(data);
			length = data.length;
		}

		int id = ((int[])node[0])[0];
		byte header[];

		(header = new byte[4])[0] = (byte)(id >> 8);
		header[1] = (byte)id;
		header[2] = (byte)(length >> 8);
		header[3] = (byte)length;

		vector.addElement(header);

		return length + 4;
	}

	// ログイン
	public static final int login(String id)
	{
		userId = id;

		try
		{
			beginRequest("login");
			writerAt(13).writeUTF(id);			// ユーザーID
			readerAt(15).readByte();
			endRequest();
		}
		catch (Exception ex)
		{
			errorCode = 1;
		}

		if (statusCode != HttpConnection.HTTP_OK)
		{
			errorCode = 1;
		}

		return statusCode;
	}

	// 登録
	public static final String register(String type)
	{
		try
		{
			userId = null;
	
			beginRequest("register");
			writerAt(12).writeUTF(type);
			writerAt(0).writeUTF(title);
			writerAt(1).writeUTF(vendorId);

			writerAt(2).writeUTF("SPL");
			writerAt(3).writeUTF("seYari");
			writerAt(4).writeUTF("NBNE");

			String value;
			if ((value = System.getProperty("microedition.platform")) == null)	value = "<null>";
			writerAt(5).writeUTF(value);

			if ((value = System.getProperty("microedition.profiles")) == null)	value = "<null>";
			writerAt(6).writeUTF(value);

			if ((value = System.getProperty("microedition.configuration")) == null)	value = "<null>";
			writerAt(7).writeUTF(value);

			if ((value = System.getProperty("microedition.locale")) == null)	value = "<null>";
			writerAt(8).writeUTF(value);

			writerAt(9).writeUTF(title);
			writerAt(11).writeUTF("int");

			// ユーザーID受信
			userId = readerAt(13).readUTF();
			extraInfo = readerAt(14).readUTF();
	
			endRequest();
		}
		catch (Exception ex)
		{
			errorCode = 1;
		}

		return userId;
	}

	public static final void sendResults()
	{
		try
		{
			beginRequest("send_results");	// リクエスト種別
	
			Object result = addChildNode(0x9000);	// データ
	
			for (int index = -1; ++index < 6; )
			{
				incrementCount(result);
	
				byte b = (byte)(0 + index);
	
				writerFor(result, 22).writeByte(b);
				writerFor(result, 18).writeInt(itemPrices[index]);
	
				if (index == 0)
				{
					writerFor(result, 19).writeInt((int)playTime);
				}
			}
	
			writerAt(24).write(new byte[]
				{
					resultKey[0], resultKey[1], resultKey[2], resultKey[3],
					resultKey[4], resultKey[5], resultKey[6], resultKey[7],
					resultKey[8], resultKey[9], resultKey[10], resultKey[11]
				}, 0, 12);
	
			endRequest();
		}
		catch (Exception ex)
		{
			errorCode = 1;
		}
	}

	public static final void changeName()
	{
		try
		{
			beginRequest("change_name");		// リクエスト種別
			writerAt(12).writeUTF(playerName);	// 表示名
			readerAt(15).readByte();
			extraInfo = readerAt(14).readUTF();
			endRequest();
		}
		catch (Exception ex)
		{
			errorCode = 1;
		}
	}

	public static final int fetchStats(int category, int mode, boolean flag)
	{
		try
		{
			beginRequest("get_stats");			// リクエスト種別
	
			writerAt(22).writeByte(category);
	
			writerAt(21).writeByte(50);
			writerAt(20).writeByte(mode);
	
			writerAt(28).writeByte(flag ? 1 : 0);
	
			cursorY = 0;
			cursorY = readerAt(26).readInt();
			defaultIndex = -1 >>> 4;
	
			int index = 0;
			Object result = findNodeAt(0x9000);
	
			for (Object data = firstChild(result); data != null; data = nextSibling(result))
			{
				names[index] = readerFor(data, 12).readUTF();
				itemValues[index] = readerFor(data, 18).readInt();
	
				if (readerFor(data, 25) != null)
				{
					defaultIndex = readerFor(data, 25).readByte() == 1 ? index : defaultIndex;
				}
	
				index ++;
			}
	
			cursorX = readerAt(18).readInt();
		}
		catch (Exception ex)
		{
			errorCode = 1;
		}

		return statusCode;
	}

	public static final void signalWorker()
	{
		// シグナル発行
		if (signalPending == false)
		{
			synchronized (worker)
			{
				signalPending = true;
				worker.notify();
			}
		}

		Thread.yield();
	}

	// 処理を新しいスレッドで実行
	public static final Thread startThread(int mode)
	{
		Thread thread = new Thread(gameCanvas);
		thread.setPriority(Thread.MIN_PRIORITY);

		threadMode = mode;

		synchronized (gameCanvas)
		{
			thread.start();
			try
			{
				gameCanvas.wait();
			}
			catch (Exception ex)
			{
			}
		}

		return thread;
	}

	// ビットマップフォント読み込み
	public static final BitmapFont loadFont(byte[] data, int id, int type, int a, int b)
	{
		BitmapFont font = null;

		try
		{
			font = readFont(id,
				new DataInputStream(new ByteArrayInputStream(data)), type, true, a, b);
		}
		catch (Exception ex)
		{
		}

		return font;
	}

	public static final int blendColors(int index, int color)
	{
		int ca = (index >> 24) & 0xff;
		int cr = (index >> 16) & 0xff;
		int cg = (index >> 8) & 0xff;
		int cb = index & 0xff;

		int da = (color >> 24) & 0xff;
		int dr = (color >> 16) & 0xff;
		int dg = (color >> 8) & 0xff;
		int db = color & 0xff;

		int alpha = ca + da - ca * da / 0xff;

		int r = alpha == 0 ? 0 : (cr * ca + dr * da) / alpha;
		if (r > 0xff) r = 0xff;

		int g = alpha == 0 ? 0 : (cg * ca + dg * da) / alpha;
		if (g > 0xff) g = 0xff;

		int b = alpha == 0 ? 0 : (cb * ca + db * da) / alpha;
		if (b > 0xff) b = 0xff;

		return (alpha << 24) | (r << 16) | (g << 8) | b;
	}

	// ビットマップフォント読み込み
	public static final BitmapFont readFont(int id, DataInputStream in, int type, boolean flag, int a, int b) throws IOException
	{
		short count = in.readShort();
		char[] chars = new char[count];

		for (int index = 0; index < count; index++)
		{
			chars[index] = in.readChar();
		}

		// 1文字あたり5バイトの情報
		byte[] metrics = new byte[5 * count];
		in.readFully(metrics);

		int size = 0;
		int[] offsets = new int[count];

		for (int index = 0; index < count; index++)
		{
			int pos = index * 5;
			offsets[index] = size;

			byte width;
			size += (width = metrics[pos++]) * metrics[pos++];
			pos++;

			byte offset = metrics[pos];
			pos++;

			metrics[pos] += width + offset;
		}

		byte[] bitmap = new byte[size];
		in.read(bitmap);

		return new BitmapFont(id, chars, metrics, offsets, bitmap, type, flag, a, b);
	}

	public static final byte[] encodePng(int[] pixels, int width, boolean alpha)
	{
		int		index	= 0;
		int		height	= pixels.length / width;
		int		bpp		= alpha == true ? 4 : 3;

		// 1ブロックに収まる行数とブロック数
		int		plen	= (0xffff / (width * bpp + 1));
		int		blocks	= (height - 1) / plen + 1;

		int		len = height * (width * bpp + 1) + blocks * 5 + 6;

		byte	data[]	= new byte[0x39 + len];

		int		pos		= 0;

		// PNGヘッダ
		System.arraycopy(pngSignature, pos, data, 0, 0x10); pos += 0x10;

		// IHDR
		data[pos++] = (byte)(width >> 0x18);
		data[pos++] = (byte)(width >> 0x10);
		data[pos++] = (byte)(width >> 8);
		data[pos++] = (byte)width;

		data[pos++] = (byte)(height >> 0x18);
		data[pos++] = (byte)(height >> 0x10);
		data[pos++] = (byte)(height >> 8);
		data[pos++] = (byte)height;

		data[pos++] = (byte)0x08;
		data[pos++] = (byte)(alpha ? 0x06 :0x02);
		data[pos++] = (byte)0x00;
		data[pos++] = (byte)0x00;
		data[pos++] = (byte)0x00;

		pos = writeCrc(data, 0x0c, pos);

		// IDAT
		data[pos++] = (byte)(len >> 0x18);
		data[pos++] = (byte)(len >> 0x10);
		data[pos++] = (byte)(len >> 8);
		data[pos++] = (byte)len;
		len = pos;

		data[pos++] = (byte)'I';
		data[pos++] = (byte)'D';
		data[pos++] = (byte)'A';
		data[pos++] = (byte)'T';

		data[pos++] = (byte)0x78;
		data[pos++] = (byte)0x01;

		// データ
		{
			int sa	= 1;
			int sb	= 0;

			while (--blocks >= 0)
			{
				// 最終ブロックなら1
				data[pos++] = (byte)(blocks == 0 ? 1 : 0);

				int rows = height > plen ? plen : height;
				int size = rows * (width * bpp + 1);
				height -= rows;

				data[pos++] = (byte)size;
				data[pos++] = (byte)(size >> 8);
				data[pos++] = (byte)~size;
				data[pos++] = (byte)(~size >> 8);

				while (--rows >= 0)
				{
					// フィルタ種別(0)
					pos++;

					for (int num = width; --num >= 0; )
					{
						int val;

						data[pos++] = (byte)((val = pixels[index ++]) >> 0x10);
						data[pos++] = (byte)(val >> 8);
						data[pos++] = (byte)val;

						if (alpha == true)
						{
							data[pos++] = (byte)(val >> 0x18);
						}
					}
				}

				for (; size > 0; size--)
				{
					sa = (sa + (data[pos - size] & 0xff)) % 0xfff1;
					sb = (sb + sa) % 0xfff1;
				}
			}

			// adler32
			data[pos++] = (byte)(sb >> 8);
			data[pos++] = (byte)sb;
			data[pos++] = (byte)(sa >> 8);
			data[pos++] = (byte)sa;

			pos = writeCrc(data, len, pos);
		}

		System.arraycopy(pngSignature, 0x10, data, pos, 0xc);

		return data;
	}

	public static final int crc(byte[] data, int offset, int length)
	{
		int crc = -1;

		while (--length >= 0)
		{
			crc = crcTable[(crc ^ data[offset ++]) & 0xff] ^ crc >>> 8;
		}

		return ~crc;
	}

	public static final int writeCrc(byte[] data, int offset, int last)
	{
		// CRCのチェックサム
		int pos = last;
		int crc = crc(data, offset, pos - offset);

		data[pos ++] = (byte)(crc >> 0x18);
		data[pos ++] = (byte)(crc >> 0x10);
		data[pos ++] = (byte)(crc >> 8);
		data[pos ++] = (byte)crc;

		return pos;
	}

	public static final int nextRandom()
	{
		return Math.abs(randomSeed = randomSeed * 125 % 2796203) - 1;
	}

	public static final int nextRandomBelow(int last)
	{
		if (last < 1) last = 1;

		return nextRandom() % last;
	}
}
