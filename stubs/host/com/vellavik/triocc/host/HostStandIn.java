/*
 * A plain stand-in for the contact-centre host, which cannot be had here.
 *
 * A small TCP server that speaks the app's line protocol (plain CRLF lines until SYSCONNECT, then
 * code01 framing through the app's own BFStuff) and answers every request from its own in-memory
 * state, seeded from host-data.txt in this folder. Requests change that state; timers and the test
 * hooks make host-side events (AGSTATE, DISCONNECTED, CALLPROGRESS, CONNFAILED). It rings no phone:
 * where the real host would connect a call it just moves the agent and case states.
 */
package com.vellavik.triocc.host;

import com.vellavik.triocc.BFStuff;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

public class HostStandIn
{
	static final int PERSONAL = 1000000;	// personal queue sid = PERSONAL + agent id
	static final int CHUNK = 1350;			// FDATA raw bytes per message (1800 Base64 chars)
	static final int LIST_MAX = 1900;		// room for a list inside a 1998-byte message

	static class Agent
	{
		int id;
		Map<String, String> d;				// data fields: user, pwd, cc, name, agnum, group, appfuncs ...
		List<Integer> roles = new ArrayList<>();
		List<Integer> sups = new ArrayList<>();
		int logon, ready, currole = -1, pqopen, superOn, cap, client, active = 1;
		int offcause = -1, ppCause, ppVid, switchState;
		String offdate = "", offtime = "", ext = "", mob = "", dest1 = "", destInfo = "", lastSig = "";
		boolean attached, recording;
		long recStart, ppUntil;
		Case current;
		Session session;
	}

	static class Case
	{
		LinkedHashMap<String, String> f = new LinkedHashMap<>();	// the fields sent to the app
		int vid, sid, len, agState, agentId, duration, taskState;
		long arrival, takenAt, connectedAt, ringUntil, finishedAt;
		boolean fromQueue, remoteGone, checkProgress, recordAtConnect;
		String dest = "";
	}

	static class Queue
	{
		int sid, stupd, open, pp, ppcause, alwait, allen, target, ans, ansOk, stamp, al, alPushed;
		String name, sig = "";
		List<List<Integer>> hist = new ArrayList<>();
	}

	static class Label
	{
		long stamp;
		List<String> tags = new ArrayList<>();
		String comment = "";
	}

	static class Session
	{
		Socket sock;
		OutputStream out;
		BFStuff bf;
		boolean code;
		Agent agent;
	}

	final File folder;
	File logDir;
	final List<String> systems = new ArrayList<>();
	final List<String> ccs = new ArrayList<>();
	final Map<String, String> config = new HashMap<>();
	final Map<Integer, String> roleNames = new TreeMap<>();
	final Map<Integer, Map<Integer, String>> roleSkills = new TreeMap<>();	// role -> sid -> skill text
	final Map<Integer, Agent> agents = new TreeMap<>();
	final Map<Integer, Queue> queues = new TreeMap<>();
	final List<Case> waiting = new ArrayList<>();
	final List<Case> caseLog = new ArrayList<>();
	final List<Map<String, String>> contacts = new ArrayList<>();
	final List<String> absCodes = new ArrayList<>();
	final List<Map<String, String>> tagLists = new ArrayList<>();
	final Map<Integer, List<Label>> labels = new HashMap<>();
	final Map<String, String> phones = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, byte[]> recordings = new HashMap<>();
	final List<Session> sessions = new ArrayList<>();
	final List<String> receivedLines = Collections.synchronizedList(new ArrayList<String>());
	final Random random = new Random();
	int nextVid = 6000, nextJob = 9500, stampCounter = 1000, crefCounter = 0;
	long lastLabelStamp = 0;
	boolean code01Used = false;
	volatile boolean running = false;
	ServerSocket server;

	// ============================================================================ data

	public HostStandIn(File dataFile)
	{
		folder = dataFile.getAbsoluteFile().getParentFile();
		try
		{
			logDir = Files.createTempDirectory("hostlogs").toFile();
			List<Map<String, String>> recs = new ArrayList<>();
			for (String line : Files.readAllLines(dataFile.toPath()))
			{
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#"))
					recs.add(parse(line));
			}
			String[] order = { "system", "cc", "config", "role", "queue", "agent", "phone", "doc", "contact",
					"abscode", "taglist", "case", "log", "casetag" };
			for (String type : order)
				for (Map<String, String> r : recs)
					if (type.equals(r.get("rec")))
						load(type, r);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		touchQueues();
	}

	/** The stand-in with the data file of this folder, as seen from the project root. */
	public static HostStandIn standard()
	{
		return new HostStandIn(new File("stubs/host/host-data.txt"));
	}

	void load(String type, Map<String, String> r) throws IOException
	{
		long now = System.currentTimeMillis();
		if (type.equals("system"))
			systems.add(r.get("id"));
		else if (type.equals("cc"))
			ccs.add(r.get("name"));
		else if (type.equals("config"))
			config.putAll(r);
		else if (type.equals("role"))
		{
			int id = num(r, "id", 0);
			roleNames.put(id, r.get("name"));
			Map<Integer, String> sk = new TreeMap<>();
			for (String s : r.get("skills").split(","))
				sk.put(Integer.parseInt(s.split(":")[0]), s.split(":")[1]);
			roleSkills.put(id, sk);
		}
		else if (type.equals("queue"))
		{
			Queue q = new Queue();
			q.sid = num(r, "sid", 0);
			q.name = r.get("name");
			q.stupd = num(r, "stupd", 1);
			q.open = num(r, "open", 1);
			q.pp = num(r, "pp", cfg("pp"));
			q.ppcause = num(r, "ppcause", 1);
			q.alwait = num(r, "alwait", 60);
			q.allen = num(r, "allen", 5);
			q.target = num(r, "target", 30);
			q.ans = num(r, "ans", 0);
			q.ansOk = num(r, "ansok", 0);
			for (int p = 1; p <= 5; p++)
			{
				List<Integer> h = new ArrayList<>();
				if (r.containsKey("h" + p))
					for (String v : r.get("h" + p).split(","))
						h.add(Integer.parseInt(v));
				q.hist.add(h);
			}
			queues.put(q.sid, q);
		}
		else if (type.equals("agent"))
		{
			Agent a = new Agent();
			a.id = num(r, "id", 0);
			a.d = r;
			for (String s : r.getOrDefault("roles", "").split(","))
				if (s.length() > 0)
					a.roles.add(Integer.parseInt(s));
			for (String s : r.getOrDefault("sups", "").split(","))
				if (s.length() > 0)
					a.sups.add(Integer.parseInt(s));
			a.currole = num(r, "currole", -1);
			a.logon = num(r, "logon", 0);
			a.ready = num(r, "ready", 0);
			a.pqopen = num(r, "pqopen", 0);
			a.offcause = num(r, "offcause", -1);
			a.offdate = r.getOrDefault("offdate", "");
			a.offtime = r.getOrDefault("offtime", "");
			a.ext = r.getOrDefault("ext", "");
			a.attached = num(r, "attached", 0) == 1;
			a.client = a.attached ? 2 : 0;
			a.mob = r.getOrDefault("mob", "");
			agents.put(a.id, a);
		}
		else if (type.equals("phone"))
			phones.put(r.get("num"), r.get("status"));
		else if (type.equals("doc"))
			files.put(r.get("file"), Files.readAllBytes(new File(folder, r.get("file")).toPath()));
		else if (type.equals("contact"))
			contacts.add(r);
		else if (type.equals("abscode"))
			absCodes.add(r.get("id") + ":" + r.get("short") + ":" + r.get("long") + ":" + r.get("day") + ":"
					+ r.get("hour") + ":" + r.get("min") + ":" + r.get("to"));
		else if (type.equals("taglist"))
			tagLists.add(r);
		else if (type.equals("case"))
			waiting.add(caseFrom(r, now));
		else if (type.equals("log"))
		{
			Case c = caseFrom(r, now);
			c.agentId = num(r, "ag", 0);
			c.duration = num(r, "duration", 0);
			c.takenAt = now - num(r, "ago", 0) * 60000L;
			c.finishedAt = c.takenAt + c.duration * 1000L;
			c.arrival = c.takenAt;
			if (c.f.containsKey("recfile"))
				recordings.put(c.f.get("recfile"), wav(c.duration));
			caseLog.add(c);
		}
		else if (type.equals("casetag"))
		{
			Label l = new Label();
			l.stamp = now / 1000 - num(r, "ago", 0) * 60L;
			l.tags.addAll(Arrays.asList(r.getOrDefault("tags", "").split("\\|")));
			l.comment = r.getOrDefault("comment", "");
			labelsOf(num(r, "jobno", 0)).add(l);
		}
	}

	Case caseFrom(Map<String, String> r, long now)
	{
		Case c = new Case();
		for (Map.Entry<String, String> e : r.entrySet())
			if (!Arrays.asList("rec", "age", "len", "ag", "ago", "duration").contains(e.getKey()))
				c.f.put(e.getKey(), e.getValue());
		c.vid = num(r, "vid", 0);
		c.sid = num(r, "sid", 0);
		c.arrival = now - num(r, "age", 0) * 1000L;
		c.len = num(r, "len", isCall(c) ? cfg("calllen") : 0);
		c.fromQueue = true;
		if (!c.f.containsKey("jobno"))
			c.f.put("jobno", "" + nextJob++);
		if (!c.f.containsKey("sname") && queues.containsKey(c.sid))
			c.f.put("sname", queues.get(c.sid).name);
		nextVid = Math.max(nextVid, c.vid + 1);
		return c;
	}

	// ============================================================================ network

	/** Listens on 127.0.0.1 (port 0 = any free port) and returns the bound port. */
	public int start(int port)
	{
		try
		{
			server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		running = true;
		daemon(new Runnable()
		{
			public void run()
			{
				while (running)
				{
					try
					{
						final Socket s = server.accept();
						daemon(new Runnable()
						{
							public void run()
							{
								serve(s);
							}
						});
					}
					catch (IOException e)
					{
						return;
					}
				}
			}
		});
		daemon(new Runnable()
		{
			public void run()
			{
				while (running)
				{
					try
					{
						Thread.sleep(200);
					}
					catch (InterruptedException e)
					{
						return;
					}
					synchronized (HostStandIn.this)
					{
						tick();
						pushChanges();
					}
				}
			}
		});
		log("listening on 127.0.0.1:" + server.getLocalPort());
		return server.getLocalPort();
	}

	public void stop()
	{
		running = false;
		try
		{
			if (server != null)
				server.close();
		}
		catch (IOException e)
		{
		}
		synchronized (this)
		{
			for (Session se : sessions)
			{
				try
				{
					se.sock.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	static void daemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	void serve(Socket s)
	{
		Session se = new Session();
		se.sock = s;
		try
		{
			se.out = s.getOutputStream();
			InputStream in = new BufferedInputStream(s.getInputStream());
			synchronized (this)
			{
				sessions.add(se);
			}
			while (running)
			{
				String line;
				if (!se.code)
					line = readLine(in, "");
				else
				{
					byte[] first = readN(in, 8);
					if (first == null)
						break;
					String head = new String(first);
					if (head.startsWith("AQQ00;") || head.startsWith("ATQ00;"))
						line = readLine(in, head);	// a plain line sent before the client switched
					else
						line = readFrame(se, in, first);
				}
				if (line == null)
					break;
				handle(se, line);
			}
		}
		catch (IOException e)
		{
		}
		synchronized (this)
		{
			sessions.remove(se);
			if (se.agent != null && se.agent.session == se)
				se.agent.session = null;
		}
		try
		{
			s.close();
		}
		catch (IOException e)
		{
		}
	}

	static byte[] readN(InputStream in, int n) throws IOException
	{
		byte[] b = new byte[n];
		int got = 0;
		while (got < n)
		{
			int r = in.read(b, got, n - got);
			if (r < 0)
				return null;
			got += r;
		}
		return b;
	}

	static String readLine(InputStream in, String start) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(start.getBytes());
		int c, prev = -1;
		while ((c = in.read()) >= 0)
		{
			if (prev == '\r' && c == '\n')
				return new String(b.toByteArray(), 0, b.size() - 1);
			b.write(c);
			prev = c;
		}
		return null;
	}

	/** One code01 frame as HostCommHandler writes it: [len hi][len lo] payload pad, 8-byte blocks. */
	static String readFrame(Session se, InputStream in, byte[] first) throws IOException
	{
		byte[] head = new byte[8];
		se.bf.decryptCBCBlock(first, head, 0);
		int len = ((int) head[0]) * 256 + (head[1] & 0xFF);
		byte[] all = new byte[((len + 2 + 7) / 8) * 8];
		System.arraycopy(head, 0, all, 0, 8);
		for (int off = 8; off < all.length; off += 8)
		{
			byte[] block = readN(in, 8);
			if (block == null)
				return null;
			se.bf.decryptCBCBlock(block, all, off);
		}
		return new String(Arrays.copyOfRange(all, 2, 2 + len));
	}

	/** Sends one host message: plain CRLF line, or one code01 frame once SYSCONNECT switched it on. */
	void send(Session se, String body)
	{
		if (se == null)
			return;
		String msg = "AQR00;" + body;
		byte[] out = se.code ? se.bf.encryptCBC(msg) : (msg + "\r\n").getBytes();
		try
		{
			se.out.write(out);
			se.out.flush();
		}
		catch (IOException e)
		{
		}
		log("-> " + msg);
	}

	static void log(String s)
	{
		System.out.println("HostStandIn " + (s.length() > 200 ? s.substring(0, 200) + "..." : s));
	}

	// ============================================================================ requests

	synchronized void handle(Session se, String line)
	{
		log("<- " + line);
		receivedLines.add(line);
		if (!line.matches("(?s)A[A-Z]{2}00;.*"))
			return;		// as the host: a request without its leading prefix (AQQ00; ATQ00; AQR00;) is not handled
		Map<String, String> m = parse(line);
		String fc = m.getOrDefault("fc", "").toUpperCase();
		Agent a = se.agent;
		if (a == null)
			a = agents.get(num(m, "id", 0));
		try
		{
			if (fc.equals("SYSCONNECT"))
				sysConnect(se, m);
			else if (fc.equals("GETCCUSER"))
				getCCUser(se, m);
			else if (fc.equals("LOGDATA"))
				logData(m);
			else if (a != null)
				request(se, a, fc, m, line);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		pushChanges();
	}

	void sysConnect(Session se, Map<String, String> m)
	{
		if (!systems.contains(m.get("id")))
		{
			send(se, "fc=SYSCONNECT;rc=1090");
			return;
		}
		if (!m.getOrDefault("codetypes", "").contains("code01"))
		{
			send(se, "fc=SYSCONNECT;rc=0");
			return;
		}
		int n = 1000 + random.nextInt(90000);
		send(se, "fc=SYSCONNECT;rc=0;usecode=code01;s=" + n);
		se.bf = new BFStuff();
		se.bf.startSession(n);
		se.code = true;
		code01Used = true;
	}

	void getCCUser(Session se, Map<String, String> m)
	{
		String cc = m.get("ccname");
		if (!ccs.contains(cc))
		{
			send(se, "fc=GETCCUSER;rc=2106");
			return;
		}
		for (Agent a : agents.values())
			if (cc.equals(a.d.get("cc")) && a.d.get("user").equals(m.get("user")) && a.d.get("pwd").equals(m.get("pwd")))
			{
				se.agent = a;
				send(se, "fc=GETCCUSER;rc=0;agid=" + a.id + ";cat=" + a.d.getOrDefault("group", ""));
				return;
			}
		send(se, "fc=GETCCUSER;rc=2007");
	}

	void request(Session se, Agent a, String fc, Map<String, String> m, String line)
	{
		long now = System.currentTimeMillis();
		if (fc.equals("ATTACH"))
			attach(se, a, m);
		else if (fc.equals("DETACH"))
		{
			if (num(m, "fromag", 0) > 0)
			{
				Agent t = agents.get(num(m, "id", 0));	// another agent: logged off, no DETACH back
				if (t != null)
				{
					t.logon = 0;
					t.ready = 0;
				}
			}
			else
			{
				a.attached = false;
				a.client = 0;
				a.logon = 0;
				a.ready = 0;
				a.pqopen = 0;
				send(se, "fc=DETACH;rc=0");
				a.session = null;
			}
		}
		else if (fc.equals("APPACTIVE"))
			a.active = num(m, "active", 1);
		else if (fc.equals("GETAGINFO"))
		{
			if (num(m, "fromag", 0) > 0)
				otherAgInfo(se, a, agents.get(num(m, "id", 0)));
			else
			{
				a.lastSig = ownState(a, true);
				send(se, "fc=GETAGINFO;rc=0" + ownState(a, false) + opt("roles", roleList(a)) + ";qptime=" + now / 1000);
			}
		}
		else if (fc.equals("GETSKILLS"))
		{
			Agent t = agents.get(num(m, "id", 0));
			int sid = num(m, "sid", 0);
			List<String> sk = new ArrayList<>();
			for (int r : t.roles)
				if (skill(r, sid) != null)
					sk.add(r + ":" + skill(r, sid));
			send(se, "fc=GETSKILLS;rc=0;id=" + t.id + ";skills=" + String.join(",", sk));
		}
		else if (fc.equals("SETAGSTATE"))
			setAgState(se, a, m);
		else if (fc.equals("GETABSENCECODES"))
			send(se, "fc=GETABSENCECODES;rc=0;codes=" + String.join(",", absCodes));
		else if (fc.equals("SETABSENCE"))
		{
			a.offcause = num(m, "offcause", -1);
			a.offdate = a.offcause < 0 ? "" : m.getOrDefault("offdate", "");
			a.offtime = a.offcause < 0 ? "" : m.getOrDefault("offtime", "");
		}
		else if (fc.equals("GETSUPSERVICES"))
		{
			List<String> l = new ArrayList<>();
			for (int sid : a.sups)
				l.add(sid + ":" + (queues.containsKey(sid) ? queues.get(sid).al : 0));
			send(se, "fc=GETSUPSERVICES;rc=0;sids=" + chunks(l, ",").get(0));	// the app takes one message only
		}
		else if (fc.equals("SETSUPSERVICES"))
		{
			a.sups.clear();
			for (String s : m.getOrDefault("sids", "").split(","))
				if (s.length() > 0)
					a.sups.add(Integer.parseInt(s));
		}
		else if (fc.equals("ACTIVEQUEUES"))
			activeQueues(se, a, m);
		else if (fc.equals("SETQSTATE"))
			queues.get(num(m, "sid", 0)).open = num(m, "op", 0);
		else if (fc.equals("QHISTMOB"))
			qHist(se, m);
		else if (fc.equals("GETSTAFFING"))
			staffing(se, m);
		else if (fc.equals("GETAGDATA"))
			agData(se, m);
		else if (fc.equals("LISTTASKS"))
		{
			for (Case c : sortedWaiting())
				if ((roleServes(a.currole, c.sid) || c.sid == PERSONAL + a.id) && classAllowed(c, num(m, "cap", a.cap)))
					send(se, "fc=TASKINFO" + caseLine(c, false) + redirect(c));
			send(se, "fc=TASKINFO;eof=1");
		}
		else if (fc.equals("BOOKCALL"))
			bookCall(se, a, m);
		else if (fc.equals("TAKECALLACK"))
		{
			if (a.current != null)
				a.current.f.put("accept", m.getOrDefault("accept", "1"));
		}
		else if (fc.equals("TASKSTATE"))
			taskState(a, num(m, "state", 0));
		else if (fc.equals("CALLFORME"))
			callForMe(se, a, m);
		else if (fc.equals("TRANSFERCALL"))
			transfer(se, a, m);
		else if (fc.equals("HANGUPCALL"))
		{
			if (a.current != null)
				finish(a, true);
			send(se, "fc=HANGUPCALL;rc=0");
		}
		else if (fc.equals("HOLDOFF"))
		{
			if (num(m, "hold", 0) == 0)
				a.ppUntil = 0;
			else if (a.ppUntil > 0)
				a.ppUntil = now + num(m, "hold", 0) * 1000L;
		}
		else if (fc.equals("STARTRECORD"))
		{
			if (a.current != null && a.current.connectedAt > 0 && num(a.d, "recallow", 0) == 1)
			{
				a.recording = true;
				a.recStart = now;
			}
		}
		else if (fc.equals("STOPRECORD"))
		{
			if (a.recording && num(m, "save", 0) == 1)
				saveRecording(a, a.current);
			a.recording = false;
		}
		else if (fc.equals("CALLINFO"))
		{
			Case c = findCase(num(m, "vid", 0));
			send(se, c == null ? "fc=CALLINFO;vid=" + num(m, "vid", 0) : "fc=CALLINFO" + caseLine(c, false) + redirect(c));
		}
		else if (fc.equals("GETCASELOG"))
		{
			List<Case> mine = new ArrayList<>();
			for (Case c : caseLog)
				if (c.agentId == a.id)
					mine.add(c);
			mine.sort((x, y) -> Long.compare(y.takenAt, x.takenAt));
			for (int i = 0; i < mine.size() && i < num(m, "maxcount", 20); i++)
				send(se, "fc=CASEINFO" + caseLine(mine.get(i), true));
			send(se, "fc=CASEINFO;eof=1");
		}
		else if (fc.equals("GETAUDIOFILE"))
			sendFile(se, recordings.get(m.get("recfile")));
		else if (fc.equals("GETDOCFILE"))
			sendFile(se, files.get(m.get("docfile")));
		else if (fc.equals("CDLOOKUP"))
			lookup(se, m);
		else if (fc.equals("GETTAGLIST"))
		{
			Map<String, String> tl = null;
			for (Map<String, String> t : tagLists)
				if (Arrays.asList(t.get("sids").split(",")).contains(m.get("sid")))
					tl = t;
			send(se, "fc=GETTAGLIST;rc=0;listid=" + (tl == null ? "0;tags=" : tl.get("listid") + ";tags=" + tl.get("tags")));
		}
		else if (fc.equals("GETCASETAGS"))
		{
			for (Label l : labelsOf(num(m, "jobno", 0)))
			{
				List<String> tags = l.tags.isEmpty() ? Arrays.asList("-") : l.tags;
				for (int i = 0; i < tags.size(); i++)
					send(se, "fc=CASETAG;stamp=" + l.stamp + ";calltag=" + tags.get(i) + ";comment="
							+ (i == 0 && l.comment.length() > 0 ? l.comment : "-"));
			}
			send(se, "fc=CASETAG;eof=1");
		}
		else if (fc.equals("CUSTPARAM"))
		{
			int jobno = num(m, "jobno", 0);
			Case c = findCase(num(m, "vid", 0));
			if (jobno == 0 && c != null)
				jobno = num(c.f, "jobno", 0);
			Label l = new Label();
			l.stamp = Math.max(now / 1000, lastLabelStamp + 1);
			lastLabelStamp = l.stamp;
			l.tags.addAll(all(line, "ex.calltag"));
			l.comment = m.getOrDefault("ex.comment", "");
			labelsOf(jobno).add(l);
		}
	}

	void attach(Session se, Agent a, Map<String, String> m)
	{
		String ext = number(m.getOrDefault("ext", ""));
		Agent holder = null;
		for (Agent t : agents.values())
			if (t != a && t.attached && ext.length() > 0 && t.ext.equals(ext))
				holder = t;
		if (holder != null && num(m, "force", 0) != 1)
		{
			send(se, "fc=ATTACH;rc=2030;name=" + holder.d.get("name") + ";ip=" + holder.d.getOrDefault("ip", ""));
			return;
		}
		if (holder != null)
		{
			holder.attached = false;
			holder.client = 0;
			holder.logon = 0;
			holder.ready = 0;
			send(holder.session, "fc=DETACH;reason=2034");
			holder.session = null;
		}
		a.attached = true;
		a.client = 2;
		a.ext = ext;
		a.mob = m.getOrDefault("os", "").startsWith("And") ? "A" : "";
		a.cap = num(m, "cap", 779);
		a.d.put("ip", se.sock.getInetAddress().getHostAddress());
		a.session = se;
		se.agent = a;
		a.lastSig = ownState(a, true);
		String funcs = a.d.getOrDefault("appfuncs", "");
		send(se, "fc=ATTACH;rc=0;cref=R" + (++crefCounter) + ";qptime=" + System.currentTimeMillis() / 1000
				+ ";rec=" + num(a.d, "recallow", 0) + ";admin=" + num(a.d, "admin", 0) + ";appfuncs=" + funcs
				+ opt("altbrowse", a.d.get("altbrowse")) + opt("privacyurl", a.d.get("privacyurl"))
				+ opt("mapkey", a.d.get("mapkey")));
		if (funcs.contains("c"))
		{
			TreeSet<String> groups = new TreeSet<>();
			for (Agent t : agents.values())
				if (t.d.getOrDefault("group", "").length() > 0)
					groups.add(t.d.get("group"));
			List<String> parts = chunks(new ArrayList<>(groups), "|");
			for (int i = 0; i < parts.size(); i++)
				send(se, "fc=AGENTGROUPS;offset=" + i + ";eof=" + (i == parts.size() - 1 ? 1 : 0) + ";groups=" + parts.get(i));
		}
	}

	void setAgState(Session se, Agent a, Map<String, String> m)
	{
		Agent t = m.containsKey("targetid") ? agents.get(num(m, "targetid", 0)) : a;
		if (m.containsKey("logon"))
			t.logon = num(m, "logon", 0);
		if (m.containsKey("ready"))
			t.ready = num(m, "ready", 0);
		if (t.logon == 0)
			t.ready = 0;
		if (m.containsKey("currole") && t.roles.contains(num(m, "currole", -1)))
			t.currole = num(m, "currole", -1);
		if (m.containsKey("ext"))
			t.ext = number(m.get("ext"));
		if (t != a)
		{
			send(se, "fc=SETAGSTATE;rc=0;fromag=" + a.id);
			return;
		}
		if (m.containsKey("pqopen"))
			a.pqopen = num(m, "pqopen", 0);
		if (m.containsKey("super"))
			a.superOn = num(m, "super", 0);
		if (m.containsKey("cap"))
			a.cap = num(m, "cap", 0);
		a.lastSig = ownState(a, true);
		send(se, "fc=SETAGSTATE;rc=0" + ownState(a, false));
	}

	void otherAgInfo(Session se, Agent a, Agent t)
	{
		send(se, "fc=GETAGINFO;rc=0;fromag=" + a.id + ";agid=" + t.id + ";name=" + t.d.get("name") + ";ext=" + t.ext
				+ ";ncnum=" + t.d.getOrDefault("ncnum", "") + opt("roles", roleList(t)));
	}

	void activeQueues(Session se, Agent a, Map<String, String> m)
	{
		int last = num(m, "laststat", 0);
		touchQueues();
		Map<Integer, Integer> listed = new HashMap<>();
		for (String s : m.getOrDefault("sids", "").split(","))
			if (s.split(":").length == 3)
				listed.put(Integer.parseInt(s.split(":")[0]), Integer.parseInt(s.split(":")[2]));
		for (Queue q : queues.values())
		{
			boolean info = q.stupd > last;
			if (info)
				send(se, "fc=QINFOMOB;sid=" + q.sid + ";name=" + q.name + ";stupd=" + q.stupd + ";al=" + q.al);
			if (info || (listed.containsKey(q.sid) && listed.get(q.sid) != q.stamp) || q.al != 0 || a.sups.contains(q.sid))
				qStMob(se, q);
		}
	}

	void qStMob(Session se, Queue q)
	{
		int[] f = figures(q);
		send(se, "fc=QSTMOB;sid=" + q.sid + ";op=" + q.open + ";al=" + f[1] + ";stamp=" + q.stamp + ";max=" + f[2]
				+ ";ans=" + q.ans + ";rdy=" + f[4] + "," + f[5] + "," + f[6] + ";grp=" + f[7] + "," + f[8] + "," + f[9]
				+ ";slev=" + f[10]);
	}

	void qHist(Session se, Map<String, String> m)
	{
		int par = num(m, "par", 1);
		List<Integer> h = queues.get(num(m, "sid", 0)).hist.get(Math.max(1, Math.min(5, par)) - 1);
		String vals = "";
		for (int i = h.size() - 1; i >= 0 && vals.length() < LIST_MAX - 10; i--)
			vals = h.get(i) + (vals.length() > 0 ? "," + vals : "");
		send(se, "fc=QHISTMOB;sid=" + num(m, "sid", 0) + ";par=" + par + ";vals=" + vals);
	}

	void staffing(Session se, Map<String, String> m)
	{
		int sid = num(m, "sid", 0);
		boolean current = "current".equals(m.get("type"));
		List<String> l = new ArrayList<>();
		for (Agent t : agents.values())
		{
			boolean in = t.logon == 1 && roleServes(t.currole, sid);
			if (current && in)
				l.add(t.id + ":" + t.currole + ":" + skill(t.currole, sid));
			else if (!current && !in)
				for (int r : t.roles)
					if (skill(r, sid) != null)
					{
						l.add(t.id + ":" + r + ":" + skill(r, sid));
						break;
					}
		}
		send(se, "fc=GETSTAFFING;rc=0;type=" + m.get("type") + ";staff=" + String.join(",", l));
	}

	void agData(Session se, Map<String, String> m)
	{
		List<String> cat = m.containsKey("cat") ? Arrays.asList(m.get("cat").split("\\|")) : null;
		for (Agent t : agents.values())
		{
			String g = t.d.getOrDefault("group", "");
			if (cat == null || cat.contains(g) || (g.length() == 0 && cat.contains("!GRL!")))
				send(se, "fc=AGDATA;id=" + t.id + ";name=" + t.d.get("name") + ";logon=" + t.logon + ";ready=" + t.ready
						+ ";client=" + t.client + ";mob=" + t.mob + ";rolename=" + roleNames.getOrDefault(t.currole, "")
						+ ";role=" + t.currole);
		}
		send(se, "fc=AGDATA;eof=1");
	}

	void lookup(Session se, Map<String, String> m)
	{
		String dir = num(m, "altsource", 0) == 1 ? "2" : "1";
		String field = m.getOrDefault("field", "stdname");
		String pat = m.getOrDefault("pattern", "").toLowerCase();
		for (Map<String, String> c : contacts)
		{
			if (!dir.equals(c.get("dir")))
				continue;
			String ch = c.getOrDefault("chrname", ""), su = c.getOrDefault("surname", "");
			boolean hit;
			if (field.equals("stdname"))
				hit = starts(ch, pat) || starts(su, pat) || starts(ch + " " + su, pat) || starts(su + " " + ch, pat);
			else if (field.equals("uid"))
				hit = pat.equals(c.get("uid"));
			else if (field.startsWith("organi"))
				hit = starts(c.getOrDefault("dept", ""), pat);
			else
				hit = starts(c.getOrDefault(field, ""), pat);
			if (!hit)
				continue;
			StringBuilder b = new StringBuilder("fc=LOOKUPITEM");
			for (String k : new String[] { "uid", "chrname", "surname", "phone", "mobile", "email", "dept", "room", "title" })
				b.append(";" + k + "=" + c.getOrDefault(k, ""));
			String[] abs = absence(c);
			if (Integer.parseInt(abs[0]) >= 0)
				b.append(";offcause=" + abs[0] + ";offdate=" + abs[1] + ";offtime=" + abs[2]);
			send(se, b.toString());
		}
		send(se, "fc=LOOKUPITEM;eof=1");
	}

	void logData(Map<String, String> m)
	{
		if (m.containsKey("eof") || !m.containsKey("data"))
			return;
		String data = m.get("data").replace("#0A", "\n").replace("#3B", ";").replace("#23", "#");
		File f = new File(logDir, "ag" + num(m, "id", 0) + "_" + m.get("stamp") + "_" + num(m, "index", 1) + ".log");
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw"))
		{
			raf.seek(num(m, "offset", 0));
			raf.write(data.getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	// ============================================================================ cases and calls

	void bookCall(Session se, Agent a, Map<String, String> m)
	{
		if (a.current != null)
			return;
		Case c = null;
		for (Case w : sortedWaiting())
			if (c == null && ("*".equals(m.get("vid")) ? serves(a, w.sid) && classAllowed(w, a.cap) : w.vid == num(m, "vid", 0)))
				c = w;
		if (c == null)
			return;
		long now = System.currentTimeMillis();
		a.ppUntil = 0;
		waiting.remove(c);
		c.agentId = a.id;
		c.takenAt = now;
		String cls = c.f.getOrDefault("class", "");
		if (cls.equals("in") && "fail".equals(phones.get(a.ext)))
		{
			send(se, "fc=CONNFAILED;dest=" + a.ext);
			waiting.add(c);
			return;
		}
		a.current = c;
		if (cls.equals("in"))
		{
			c.agState = 5;
			c.connectedAt = now;
		}
		else if (cls.equals("task") || cls.equals("irl"))
			c.agState = 11;
		else
			c.agState = 4;
		send(se, "fc=TAKECALL" + caseLine(c, false) + redirect(c));
	}

	void taskState(Agent a, int st)
	{
		Case c = a.current;
		if (c == null)
			return;
		c.taskState = st;
		if (st == 23)
		{
			release(a);
			back(c);
		}
	}

	void callForMe(Session se, Agent a, Map<String, String> m)
	{
		String dest = m.getOrDefault("dest", "");
		if (dest.startsWith("sid:"))
		{
			toQueue(a, Integer.parseInt(dest.substring(4)));
			send(se, "fc=CALLFORME;rc=0;vid=0");
			return;
		}
		if (a.current != null && a.current.agState != 4)
		{
			int vid = a.current.vid;
			transferToNumber(se, a, number(dest), m);
			send(se, "fc=CALLFORME;rc=0;vid=" + vid);
			return;
		}
		long now = System.currentTimeMillis();
		Case c = a.current;
		if (c == null)
		{
			c = new Case();
			c.vid = nextVid++;
			c.sid = PERSONAL + a.id;
			c.f.put("vid", "" + c.vid);
			c.f.put("sid", "" + c.sid);
			c.f.put("class", "out");
			c.f.put("cmb", number(dest));
			c.f.put("jobno", "" + nextJob++);
			String who = m.getOrDefault("destinfo", "");
			if (who.startsWith("name=") && who.length() > 5)
				c.f.put("d.name", who.substring(5));
			c.arrival = now;
			c.takenAt = now;
			c.agentId = a.id;
			c.len = cfg("calllen");
			a.ppUntil = 0;
			a.current = c;
		}
		c.dest = number(dest);
		c.checkProgress = num(m, "checkprogress", 0) == 1;
		c.recordAtConnect = num(m, "record", 0) == 1;
		c.agState = 20;
		c.ringUntil = now + cfg("ring") * 1000L;
		send(se, "fc=CALLFORME;rc=0;vid=" + c.vid);
		if ("fail".equals(phones.get(a.ext)) || c.dest.length() == 0)	// no number: nothing to connect
		{
			send(se, "fc=CONNFAILED;dest=" + a.ext);
			release(a);
			if (c.fromQueue)
				back(c);
		}
	}

	void transfer(Session se, Agent a, Map<String, String> m)
	{
		String dest = m.getOrDefault("dest", "");
		if (a.current == null)
			return;
		if (dest.startsWith("sid:"))
			toQueue(a, Integer.parseInt(dest.substring(4)));
		else
			transferToNumber(se, a, number(dest), m);
	}

	void transferToNumber(Session se, Agent a, String num, Map<String, String> m)
	{
		if ("busy".equals(phones.get(num)))
		{
			send(se, "fc=CALLPROGRESS;rc=2010;dest1=" + num);
			a.switchState = 2010;
			a.dest1 = "x:" + num;
			a.destInfo = m.getOrDefault("destinfo", "name=" + contactName(num));
			return;
		}
		send(se, "fc=CALLPROGRESS;rc=0;dest1=" + num);
		finish(a, false);
	}

	void toQueue(Agent a, int sid)
	{
		Case c = a.current;
		if (c == null)
			return;
		release(a);
		c.sid = sid;
		c.f.put("sid", "" + sid);
		c.f.put("sname", queues.containsKey(sid) ? queues.get(sid).name : "");
		c.arrival = System.currentTimeMillis();
		c.fromQueue = true;
		back(c);
	}

	/** The agent no longer has a case: recording and switch info end with it. */
	static void release(Agent a)
	{
		a.current = null;
		a.recording = false;
		a.switchState = 0;
	}

	/** The case waits in its queue again. */
	void back(Case c)
	{
		c.agentId = 0;
		c.agState = 0;
		c.connectedAt = 0;
		c.remoteGone = false;
		waiting.add(c);
	}

	void tick()
	{
		long now = System.currentTimeMillis();
		for (Agent a : agents.values())
		{
			Case c = a.current;
			if (c != null && c.agState == 20 && now >= c.ringUntil)
				ringDone(a, c, now);
			else if (c != null && c.connectedAt > 0 && c.len > 0 && !c.remoteGone && now >= c.connectedAt + c.len * 1000L)
				remoteHangup(a);
			if (a.ppUntil > 0 && now >= a.ppUntil)
				a.ppUntil = 0;
		}
	}

	void ringDone(Agent a, Case c, long now)
	{
		if ("busy".equals(phones.get(c.dest)))
		{
			if (c.checkProgress)
				send(a.session, "fc=CALLPROGRESS;rc=2010;dest1=" + c.dest);
			release(a);
			if (c.fromQueue)
				back(c);
			return;
		}
		c.agState = 11;
		c.connectedAt = now;
		if (c.recordAtConnect && num(a.d, "recallow", 0) == 1)
		{
			a.recording = true;
			a.recStart = now;
		}
		if (c.checkProgress)
			send(a.session, "fc=CALLPROGRESS;rc=0;dest1=" + c.dest);
	}

	/** The other party hangs up: a call in state 11 waits for the agent's finish, others end now. */
	void remoteHangup(Agent a)
	{
		Case c = a.current;
		if (c == null)
			return;
		if (c.agState == 11)
			c.remoteGone = true;
		else
			finish(a, true);
		send(a.session, "fc=DISCONNECTED");
	}

	void finish(Agent a, boolean pp)
	{
		Case c = a.current;
		long now = System.currentTimeMillis();
		if (a.recording)
			saveRecording(a, c);
		release(a);
		c.duration = (int) ((now - (c.connectedAt > 0 ? c.connectedAt : c.takenAt)) / 1000);
		c.finishedAt = now;
		c.agentId = a.id;
		caseLog.add(c);
		Queue q = queues.get(c.sid);
		if (q != null && c.fromQueue)
		{
			q.ans++;
			if ((c.takenAt - c.arrival) / 1000 <= q.target)
				q.ansOk++;
		}
		int hold = q != null ? q.pp : cfg("pp");
		if (pp && hold > 0)
		{
			a.ppUntil = now + hold * 1000L;
			a.ppCause = q != null ? q.ppcause : 1;
			a.ppVid = c.vid;
		}
	}

	void saveRecording(Agent a, Case c)
	{
		String name = "rec_" + c.vid + ".wav";
		recordings.put(name, wav((int) Math.max(1, (System.currentTimeMillis() - a.recStart) / 1000)));
		c.f.put("recfile", name);
		a.recording = false;
	}

	void sendFile(Session se, byte[] data)
	{
		if (data != null)
			for (int o = 0; o < data.length; o += CHUNK)
				send(se, "fc=FDATA;D=" + Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, o, Math.min(data.length, o + CHUNK))));
		send(se, "fc=FDATA;eof=1");
	}

	// ============================================================================ computed state

	/** The agent's full own state (";key=value..."); sig leaves out the fields that tick by themselves. */
	String ownState(Agent a, boolean sig)
	{
		long now = System.currentTimeMillis();
		int cnt = 0;
		long max = 0;
		for (Case c : waiting)
			if (serves(a, c.sid))
			{
				cnt++;
				max = Math.max(max, (now - c.arrival) / 1000);
			}
		int on = 0, rd = 0;
		for (Agent t : agents.values())
			if (t.d.get("cc").equals(a.d.get("cc")) && t.logon == 1)
			{
				on++;
				rd += t.ready;
			}
		StringBuilder b = new StringBuilder();
		b.append(";logon=" + a.logon + ";ready=" + a.ready + ";state=" + agState(a) + ";super=" + a.superOn
				+ ";currole=" + a.currole + ";pqopen=" + a.pqopen + ";cnt=" + cnt + (sig ? "" : ";max=" + max)
				+ ";acnt=" + on + "," + rd + ";offcause=" + a.offcause);
		if (a.offcause >= 0)
			b.append(";offdate=" + a.offdate + ";offtime=" + a.offtime);
		b.append(";name=" + a.d.get("name") + ";agnum=" + a.d.get("agnum"));
		b.append(";recmode=" + (num(a.d, "recallow", 0) == 1 ? (a.recording ? 1 : 0) : -1) + ";recstop=" + num(a.d, "recstop", 1));
		Case c = a.current;
		if (a.ppUntil > 0)
			b.append(";ppcause=" + a.ppCause + (sig ? "" : ";hold=" + (a.ppUntil - now + 999) / 1000) + ";vid=" + a.ppVid);
		else if (c != null)
		{
			b.append(";vid=" + c.vid + ";sid=" + c.sid + ";class=" + c.f.getOrDefault("class", ""));
			b.append(opt("subj", c.f.get("subj")) + opt("sname", c.f.get("sname")) + opt("d.name", c.f.get("d.name")));
			if (!sig && c.connectedAt > 0)
				b.append(";ttim=" + (now - c.connectedAt) / 1000);
			b.append(redirect(c));
		}
		else
			b.append(";vid=0");
		if (a.switchState > 0)
			b.append(";switchstate=" + a.switchState + ";dest1=" + a.dest1 + ";destinfo=" + a.destInfo);
		return b.toString();
	}

	int agState(Agent a)
	{
		if (a.current != null)
			return a.current.agState;
		return a.logon == 1 || a.pqopen == 1 ? 1 : 0;
	}

	/** Redirect fields when the case came in for a number of an absent contact (case field bno). */
	String redirect(Case c)
	{
		String bno = c.f.get("bno");
		if (bno == null)
			return "";
		for (Map<String, String> k : contacts)
		{
			String[] abs = absence(k);
			if ((bno.equals(k.get("phone")) || bno.equals(k.get("mobile"))) && Integer.parseInt(abs[0]) >= 0)
			{
				String t = abs[2].length() > 0 ? String.format("%04d", Integer.parseInt(abs[2])) : "";
				String when = abs[1].length() == 6 && t.length() == 4 ? ",20" + abs[1].substring(0, 2) + "-" + abs[1].substring(2, 4) + "-"
						+ abs[1].substring(4) + " " + t.substring(0, 2) + ":" + t.substring(2) : "";
				return ";redircause=1;bname=" + k.get("chrname") + " " + k.get("surname") + ";cdbinfo=" + abs[0] + when
						+ ";cdbid=" + k.get("uid") + ";bno=" + bno;
			}
		}
		return ";bno=" + bno;
	}

	/** offcause, offdate, offtime of a contact: its agent's absence when it names one. */
	String[] absence(Map<String, String> k)
	{
		Agent a = agents.get(num(k, "agid", 0));
		if (a != null)
			return new String[] { "" + a.offcause, a.offdate, a.offtime };
		return new String[] { k.getOrDefault("offcause", "-1"), k.getOrDefault("offdate", ""), k.getOrDefault("offtime", "") };
	}

	String contactName(String num)
	{
		for (Map<String, String> k : contacts)
			if (num.equals(k.get("phone")) || num.equals(k.get("mobile")))
				return k.get("chrname") + " " + k.get("surname");
		return "";
	}

	/** ";key=value..." of a case; log style spells Class and adds Timestamp and duration. */
	String caseLine(Case c, boolean logStyle)
	{
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : c.f.entrySet())
			if (!e.getKey().equals("bno"))
				b.append(";" + (logStyle && e.getKey().equals("class") ? "Class" : e.getKey()) + "=" + e.getValue());
		long taken = c.takenAt > 0 ? c.takenAt : System.currentTimeMillis();
		b.append(";wait=" + Math.max(0, (taken - c.arrival) / 1000) + ";atimeqp=" + c.arrival / 1000);
		if (logStyle)
			b.append(";Timestamp=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(c.takenAt))
					+ ";duration=" + c.duration);
		return b.toString();
	}

	Case findCase(int vid)
	{
		for (Case c : waiting)
			if (c.vid == vid)
				return c;
		for (Agent a : agents.values())
			if (a.current != null && a.current.vid == vid)
				return a.current;
		for (Case c : caseLog)
			if (c.vid == vid)
				return c;
		return null;
	}

	List<Case> sortedWaiting()
	{
		List<Case> l = new ArrayList<>(waiting);
		l.sort((x, y) -> Long.compare(x.arrival, y.arrival));
		return l;
	}

	boolean serves(Agent a, int sid)
	{
		return (a.logon == 1 && roleServes(a.currole, sid)) || (sid == PERSONAL + a.id && a.pqopen == 1);
	}

	boolean roleServes(int role, int sid)
	{
		return skill(role, sid) != null;
	}

	String skill(int role, int sid)
	{
		return roleSkills.containsKey(role) ? roleSkills.get(role).get(sid) : null;
	}

	static boolean classAllowed(Case c, int cap)
	{
		return (cap & 4) != 0 || !"out".equals(c.f.get("class"));
	}

	static boolean isCall(Case c)
	{
		return Arrays.asList("in", "out", "cmb", "webcb").contains(c.f.getOrDefault("class", ""));
	}

	String roleList(Agent a)
	{
		List<String> l = new ArrayList<>();
		for (int r : a.roles)
			l.add(r + ":" + roleNames.get(r));
		return String.join(",", l);
	}

	/** op, al, max, ans, logon, ready, readyFree, lo, med, hi, slev, waiting */
	int[] figures(Queue q)
	{
		long now = System.currentTimeMillis();
		int n = 0, lo = 0, med = 0, hi = 0, max = 0, on = 0, rd = 0, free = 0;
		for (Case c : waiting)
			if (c.sid == q.sid)
			{
				int w = (int) ((now - c.arrival) / 1000);
				n++;
				max = Math.max(max, w);
				if (w < q.alwait / 2)
					lo++;
				else if (w < q.alwait)
					med++;
				else
					hi++;
			}
		for (Agent a : agents.values())
			if (a.logon == 1 && roleServes(a.currole, q.sid))
			{
				on++;
				if (a.ready == 1)
				{
					rd++;
					if (a.current == null && a.ppUntil == 0)
						free++;
				}
			}
		int al = (q.open == 1 && rd == 0 ? 1 : 0) | (max > q.alwait ? 2 : 0) | (n > q.allen ? 4 : 0);
		int slev = q.ans == 0 ? 100 : q.ansOk * 100 / q.ans;
		return new int[] { q.open, al, max, q.ans, on, rd, free, lo, med, hi, slev, n };
	}

	/** New dynamic stamp and a history sample (par 1..5) for each queue whose figures changed. */
	void touchQueues()
	{
		for (Queue q : queues.values())
		{
			int[] f = figures(q);
			String sig = f[0] + "," + f[1] + "," + f[3] + "," + f[4] + "," + f[5] + "," + f[6] + "," + f[7] + "," + f[8]
					+ "," + f[9] + "," + f[10];
			if (sig.equals(q.sig))
				continue;
			q.sig = sig;
			q.stamp = ++stampCounter;
			q.al = f[1];
			int[] sample = { f[10], f[11], f[2], f[4], f[3] };
			for (int p = 0; p < 5; p++)
			{
				q.hist.get(p).add(sample[p]);
				if (q.hist.get(p).size() > 200)
					q.hist.get(p).remove(0);
			}
		}
	}

	/**
	 * AGSTATE to every attached app whose own state changed since it last got it, and a queue's
	 * QSTMOB to the attached supervisors of that queue when its alarm bits changed.
	 */
	void pushChanges()
	{
		touchQueues();
		for (Queue q : queues.values())
			if (q.al != q.alPushed)
			{
				q.alPushed = q.al;
				for (Agent a : agents.values())
					if (a.session != null && a.sups.contains(q.sid))
						qStMob(a.session, q);
			}
		for (Agent a : agents.values())
			if (a.session != null)
			{
				String sig = ownState(a, true);
				if (!sig.equals(a.lastSig))
				{
					a.lastSig = sig;
					send(a.session, "fc=AGSTATE" + ownState(a, false));
				}
			}
	}

	List<Label> labelsOf(int jobno)
	{
		if (!labels.containsKey(jobno))
			labels.put(jobno, new ArrayList<Label>());
		return labels.get(jobno);
	}

	int cfg(String key)
	{
		return num(config, key, 0);
	}

	// ============================================================================ helpers

	static Map<String, String> parse(String line)
	{
		Map<String, String> m = new LinkedHashMap<>();
		for (String p : line.split(";"))
		{
			int e = p.indexOf('=');
			if (e > 0 && !m.containsKey(p.substring(0, e)))
				m.put(p.substring(0, e), p.substring(e + 1));
		}
		return m;
	}

	static List<String> all(String line, String key)
	{
		List<String> l = new ArrayList<>();
		for (String p : line.split(";"))
			if (p.startsWith(key + "="))
				l.add(p.substring(key.length() + 1));
		return l;
	}

	static int num(Map<String, String> m, String key, int def)
	{
		try
		{
			return Integer.parseInt(m.get(key).trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}

	static String opt(String key, String value)
	{
		return value == null || value.length() == 0 ? "" : ";" + key + "=" + value;
	}

	static boolean starts(String s, String pat)
	{
		return s.toLowerCase().startsWith(pat);
	}

	static String number(String n)
	{
		if (n.startsWith("ext:"))
			n = n.substring(4);
		return n.indexOf('/') >= 0 ? n.substring(0, n.indexOf('/')) : n;
	}

	static List<String> chunks(List<String> items, String sep)
	{
		List<String> out = new ArrayList<>();
		String cur = "";
		for (String s : items)
		{
			if (cur.length() > 0 && cur.length() + s.length() + 1 > LIST_MAX)
			{
				out.add(cur);
				cur = "";
			}
			cur += (cur.length() > 0 ? sep : "") + s;
		}
		out.add(cur);
		return out;
	}

	/** A WAV the device can play: 8 kHz 8-bit mono, a 400 Hz square tone of the given length. */
	static byte[] wav(int secs)
	{
		int n = 8000 * Math.max(1, secs);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write("RIFF".getBytes(), 0, 4);
		le(b, 36 + n, 4);
		b.write("WAVEfmt ".getBytes(), 0, 8);
		le(b, 16, 4);
		le(b, 1, 2);
		le(b, 1, 2);
		le(b, 8000, 4);
		le(b, 8000, 4);
		le(b, 1, 2);
		le(b, 8, 2);
		b.write("data".getBytes(), 0, 4);
		le(b, n, 4);
		for (int i = 0; i < n; i++)
			b.write((i / 10) % 2 == 0 ? 0xA0 : 0x60);
		return b.toByteArray();
	}

	static void le(ByteArrayOutputStream b, int v, int bytes)
	{
		for (int i = 0; i < bytes; i++)
			b.write((v >> (8 * i)) & 0xFF);
	}

	// ============================================================================ for tests

	/** Every request line that reached the host, in order. */
	public List<String> received()
	{
		synchronized (receivedLines)
		{
			return new ArrayList<>(receivedLines);
		}
	}

	/** Whether a request with this fc (any case) and containing this text reached the host. */
	public boolean sawRequest(String fc, String containsText)
	{
		for (String line : received())
			if (parse(line).getOrDefault("fc", "").equalsIgnoreCase(fc) && (containsText == null || line.contains(containsText)))
				return true;
		return false;
	}

	/** Whether any connection switched to code01. */
	public synchronized boolean usedCode01()
	{
		return code01Used;
	}

	/** A field of the agent's own state (logon, ready, state, currole, pqopen, super, offcause, vid, ppcause ...) or ext, attached, active; null if unknown. */
	public synchronized String agentField(int agentId, String key)
	{
		Agent a = agents.get(agentId);
		return parse("fc=X" + ownState(a, false) + ";ext=" + a.ext + ";attached=" + (a.attached ? 1 : 0) + ";active=" + a.active).get(key);
	}

	public synchronized boolean queueOpen(int sid)
	{
		return queues.get(sid).open == 1;
	}

	/** The absence codes GETABSENCECODES sends (id:short:long:addDay:addHour:addMinute:toTime), to change for a test. */
	public synchronized List<String> absenceCodes()
	{
		return absCodes;
	}

	/** Cases waiting in that queue now. */
	public synchronized int waitingCount(int sid)
	{
		return figures(queues.get(sid))[11];
	}

	/** A field of a case wherever it is (waiting, with an agent, in the case log); key "agent" gives the agent id, "0" while waiting. */
	public synchronized String caseField(int vid, String key)
	{
		Case c = findCase(vid);
		if (c == null)
			return null;
		return key.equals("agent") ? "" + c.agentId : c.f.get(key);
	}

	/** The folder LOGDATA files go to: ag<id>_<stamp>_<index>.log. */
	public synchronized File logDir()
	{
		return logDir;
	}

	public synchronized void setLogDir(File dir)
	{
		logDir = dir;
	}

	/** The other party of the agent's current call hangs up now (DISCONNECTED). */
	public synchronized void hangUpRemote(int agentId)
	{
		remoteHangup(agents.get(agentId));
		pushChanges();
	}

	/** A new waiting case from a data line ("rec=case;vid=..;sid=..;class=..;..."); returns its vid. */
	public synchronized int addCase(String record)
	{
		Map<String, String> r = parse(record);
		if (!r.containsKey("vid"))
			r.put("vid", "" + nextVid);
		Case c = caseFrom(r, System.currentTimeMillis());
		waiting.add(c);
		pushChanges();
		return c.vid;
	}

	public static void main(String[] args) throws Exception
	{
		HostStandIn host = new HostStandIn(new File(args.length > 1 ? args[1] : "stubs/host/host-data.txt"));
		host.start(args.length > 0 ? Integer.parseInt(args[0]) : 35023);
		System.out.println("LOGDATA folder " + host.logDir());
		Thread.sleep(Long.MAX_VALUE);
	}
}
