/*
 * Tracks the live state of call queues in static fields shared by the whole app: a map of records
 * keyed by the decimal string of the service ID, and three arrays of service IDs that give list
 * order. handleQInfoMob creates a record the first time a queue's static info arrives, and
 * handleQStMob overwrites its live counters and alarm bits from later status messages. Alarm
 * changes rebuild the filtered display list, and the status path ends in a view refresh.
 * buildAQItems then tells the host which queues to keep sending, with each queue's update stamps.
 * setUserCombo wipes all queue and agent state when the host or user changes.
 */
package com.vellavik.triocc;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class QueueStateItem
{
	/**
	 * Capacity of the three ID arrays; the rebuild loops write one slot per queue without a bound
	 * check, so the map must hold at most this many queues.
	 */
	public  static final int MAX_QUEUES = 1500;

	public static final int DM_AGENTS        = 16;
	public static final int DM_AGENTS_ALL    = 17;
	public static final int DM_AGENTS_LOGON  = 18;
	public static final int DM_AGENTS_READY  = 19;

	public static final int DM_SRVAGENTS          = 32;
	public static final int DM_SRVAGENTS_ALPHA    = 33;
	public static final int DM_SRVAGENTS_ACTIVE   = 34;
	public static final int DM_SRVAGENTS_INACTIVE = 35;

	/**
	 * rebuildDisplayList filters on DM_QUEUES_WATCHED and DM_QUEUES_ALARM and treats any other
	 * queueDispFilter value as show-all; it prefixes sort keys only when queueSortOrder is
	 * DM_QUEUESORT_ALARM.
	 */
	public static final int DM_QUEUES        = 48;
	public static final int DM_QUEUES_ALL    = 49;
	public static final int DM_QUEUES_WATCHED= 50;
	public static final int DM_QUEUES_ALARM  = 51;
	public static final int DM_QUEUESORT_ALFA = 52;
	public static final int DM_QUEUESORT_ALARM = 53;

	static final String  TAG  = "QueueStateItem";

	/**
	 * Keyed by "" + serviceID, so queue 42 is stored under "42"; every lookup builds the key the
	 * same way.
	 */
	static HashMap<String, QueueStateItem> queueStates = new HashMap<String, QueueStateItem>();
	/**
	 * Only the first queueCount, displayCount and supQueueCount slots of these arrays are valid;
	 * older IDs may remain past them after a rebuild.
	 */
	static int[] queueList   = new int[MAX_QUEUES];
	static int[] displayList = new int[MAX_QUEUES];
	static int[] supQueueList= new int[MAX_QUEUES];
	static int   queueCount   = 0;
	static int   displayCount = 0;
	static int   supQueueCount= 0;

	static int tuneInService = 0;
	static String savedUserCombo = "";

	public static boolean queuesVisible = false;

	public static int queueDispFilter  = DM_QUEUES_ALL;
	public static int agSortOrder      = DM_AGENTS_ALL;
	public static int srvAgSortOrder   = DM_SRVAGENTS_INACTIVE;
	public static int queueSortOrder   = DM_QUEUESORT_ALARM;
	public static int mainDispType     = DM_QUEUES;

	public int serviceID;
	public int dynamicUpdate, staticUpdate;

	/**
	 * Zero-based position in displayList set by rebuildDisplayList; buildAQItems compares it with
	 * the first visible row.
	 */
	public int    displayRow;

	public String name;
	public int    custGroup, open, arrCnt;
	public int    staffLogon, staffReady, staffReadyFree;
	/**
	 * Alarm fields are bit masks; seenAlarms keeps only bits that are still active, and
	 * unConfirmedAlarms counts queues with active bits missing from seenAlarms.
	 */
	public int    gssAlarms, seenAlarms, activeAlarms;
	public int    sLevGoal, serviceLevel, maxWait, ansCnt;
	public int    loWait, medWait, hiWait;

	public boolean displayed;
	public boolean inTable;

	/**
	 * Pairs a computed sort key with the service ID so the display order can differ from plain
	 * name order.
	 */
	private static class SortItem {
		public String sortName;
		public int    serviceID;
	}

	public static QueueStateItem findByQueueID(int id)
	{
		String  key  = "" + id;

		return queueStates.get(key);
	}

	/**
	 * Only the upper bound is checked, so callers must pass a non-negative index; an index at or
	 * past queueCount gives null.
	 */
	public static QueueStateItem itemAtIndex(int index)
	{
		if(index >= queueCount)  return null;

		int queueID = queueList[index];
		String  key  = "" + queueID;

		return queueStates.get(key);
	}

	public static QueueStateItem dispItemAtIndex(int index)
	{
		if(index >= displayCount)  return null;

		int queueID = displayList[index];
		String  key  = "" + queueID;

		return queueStates.get(key);
	}

	public static QueueStateItem superItemAtIndex(int index)
	{
		if(index >= supQueueCount)  return null;

		int queueID = supQueueList[index];
		String  key  = "" + queueID;

		return queueStates.get(key);
	}

	/**
	 * put replaces any record already stored for this ID, and name stays null here; the caller
	 * must set it before rebuildQueueList, whose comparator calls compareTo on it.
	 */
	public static QueueStateItem addNewQueue(int serviceID)
	{
		String  key  = "" + serviceID;

		QueueStateItem qItem = new QueueStateItem();

		qItem.serviceID = serviceID;

		queueStates.put(key, qItem);

		return qItem;
	}

	/**
	 * lastStaticUpdate is raised to the largest "stupd" seen even when the message carries no
	 * usable "sid" and is then dropped.
	 */
	public static void handleQInfoMob(String qInfo)
	{
		int lastUpd = xtag.intOrDefault(qInfo, "stupd", 0);
		String qName = xtag.stringOrDefault(qInfo, "name", "");

		if(lastUpd > UserStatus.lastStaticUpdate) {
			Log.i(TAG, "New max static update - " + lastUpd);
			UserStatus.lastStaticUpdate = lastUpd;
		}

		int serviceID = xtag.intOrDefault(qInfo, "sid", 0);
		if(serviceID == 0) return;

		boolean qAdded = false;
		QueueStateItem qItem = findByQueueID(serviceID);

		// A queue's name is taken only when it is first created; later info messages for the same
		// ID do not rename it.
		if(qItem == null) {
			// qAdded is true when the queue was just created. It decides below whether the
			// sorted queue lists are rebuilt.
			qAdded = true;

			qItem = addNewQueue(serviceID);
			qItem.name = qName;
			rebuildDisplayList();

			Log.i(TAG, "Added new queue - " + serviceID + " (" + qName + ")");
		}

		qItem.staticUpdate = xtag.intOrDefault(qInfo, "stupd", 0);
		qItem.activeAlarms = xtag.intOrDefault(qInfo, "al", 0);

		// A nonzero alarm mask on a queue the user supervises triggers a request for the active
		// queue list.
		if(qItem.activeAlarms != 0  &&  UserStatus.isSupervised(serviceID))
			HostCommHandler.requestActiveQueues();

		if(qAdded)  rebuildQueueList();
		else        dispIndexForQueue(serviceID);
	}

	public static void handleQStMob(String qStatus)
	{
		int serviceID = xtag.intOrDefault(qStatus, "sid", 0);
		if(serviceID == 0) return;

		int oldAlarms;
		QueueStateItem qItem = findByQueueID(serviceID);
		// Status for a queue that no info message has created yet is dropped.
		if(qItem == null) return;

		// Tags read with a default fall back to 0 when absent, but the three comma lists below
		// leave their fields unchanged when their tag is missing or empty.
		qItem.open            = xtag.intOrDefault(qStatus, "op", 0);

		oldAlarms = qItem.activeAlarms;
		qItem.activeAlarms    = xtag.intOrDefault(qStatus, "al", 0);
		// Clears the seen flag for any alarm bit that is no longer active, so an alarm that goes
		// away and comes back counts as unconfirmed again.
		qItem.seenAlarms      = qItem.seenAlarms & qItem.activeAlarms;

		qItem.dynamicUpdate   = xtag.intOrDefault(qStatus, "stamp", 0);
		qItem.maxWait         = xtag.intOrDefault(qStatus, "max", 0);
		qItem.ansCnt          = xtag.intOrDefault(qStatus, "ans", 0);

		String s;
		s = xtag.stringOrDefault(qStatus, "rdy", "");
		if(s.length() > 0) {
			try {
				// Values are logon, ready and ready-free counts in that order; a parse error stops
				// at the bad field, so "5,x" sets staffLogon to 5 and keeps the old staffReady and
				// staffReadyFree.
				String[] args = s.split("\\,");

				qItem.staffLogon = Integer.parseInt(args[0]);
				if(args.length > 1) qItem.staffReady = Integer.parseInt(args[1]);
				if(args.length > 2) qItem.staffReadyFree = Integer.parseInt(args[2]);

			} catch(Exception e) { }
		}

		s = xtag.stringOrDefault(qStatus, "grp", "");
		if(s.length() > 0) {
			try {
				String[] pargs = s.split("\\,");

				qItem.loWait = Integer.parseInt(pargs[0]);
				if(pargs.length > 1) qItem.medWait = Integer.parseInt(pargs[1]);
				if(pargs.length > 2) qItem.hiWait = Integer.parseInt(pargs[2]);

			} catch(Exception e) { }
		}

		s = xtag.stringOrDefault(qStatus, "slev", "");
		if(s.length() > 0) {
			try {
				String[] pargs = s.split("\\,");

				qItem.serviceLevel = Integer.parseInt(pargs[0]);

			} catch(Exception e) { }
		}

		// Only bits that were off before ring the bell: old 0b01 and new 0b11 give newAlarms 0b10,
		// while old 0b11 and new 0b01 give 0, yet the list is still rebuilt because alarm sorting
		// may move the queue.
		if(oldAlarms != qItem.activeAlarms)
		{
			int newAlarms = qItem.activeAlarms & ~oldAlarms;
			if(newAlarms != 0)  notifyNewAlarms();

			rebuildDisplayList();						// Queues probably moved position
		} else {
			dispIndexForQueue(serviceID);

			if(!qItem.inTable) {
			}
		}

		AgentFragment.updateView();						// Update - queue name, alarms...
		MainActivity.updateActionTitles();
	}

	static void notifyNewAlarms()
	{
		MainActivity.ringTheBell();
	}

	static int dispIndexForQueue(int serviceID)
	{
		return -1;
	}

	// Building queue display list is done in two stages. First build a list using ServiceID as item key.
	// Then insert the sorted items into the static display list. This is to create an item sort key which
	// is different from the queue name.

	static void rebuildDisplayList()
	{
		ArrayList<SortItem> sortArray = new ArrayList<SortItem>();

		if(!UserStatus.superAllowed)
			tuneInService = 0;

		Iterator it = queueStates.entrySet().iterator();

		while (it.hasNext()) {
			HashMap.Entry pair = (HashMap.Entry)it.next();

			QueueStateItem qItem = (QueueStateItem)pair.getValue();

			// Every queue starts as not displayed, so queues skipped by the filter read false
			// afterwards.
			qItem.displayed = false;

			if(queueDispFilter == DM_QUEUES_WATCHED  &&  !UserStatus.isSupervised(qItem.serviceID))
				continue;

			if(queueDispFilter == DM_QUEUES_ALARM  &&  qItem.activeAlarms == 0)
				continue;

			qItem.displayed = true;

			String sortName = qItem.name;

			// The "0" or "1" prefix puts alarmed queues ahead of quiet ones: an alarmed "Sales"
			// becomes "0Sales" and a quiet "Billing" becomes "1Billing", so Sales sorts first.
			if(queueSortOrder == DM_QUEUESORT_ALARM) {
				if(qItem.activeAlarms != 0)
					sortName = "0" + sortName;
				else
					sortName = "1" + sortName;
			}

			SortItem sortItem = new SortItem();
			sortItem.sortName  = sortName;
			sortItem.serviceID = qItem.serviceID;

			sortArray.add(sortItem);
		}

		// String.compareTo orders by UTF-16 code units, so uppercase letters sort before lowercase
		// ones.
		Collections.sort(sortArray, new Comparator<SortItem>() {
			public int compare(SortItem lhs, SortItem rhs)
			{
				return lhs.sortName.compareTo(rhs.sortName);
			}
		});

		displayCount = 0;

		for(int i = 0; i < sortArray.size(); ++i) {
			SortItem sItem = sortArray.get(i);

			displayList[displayCount] = sItem.serviceID;

			QueueStateItem q = findByQueueID(sItem.serviceID);
			// displayRow equals the slot just written in displayList, since both advance once per
			// sorted item.
			q.displayRow = i;

			++displayCount;
		}
	}

	/**
	 * Rebuilds the name-sorted list of every queue and, in the same order, the subset the user
	 * supervises.
	 */
	public static void rebuildQueueList()
	{
		ArrayList<QueueStateItem> gArray = new ArrayList<QueueStateItem>();

		Iterator it = queueStates.entrySet().iterator();

		while (it.hasNext()) {
			HashMap.Entry pair = (HashMap.Entry)it.next();

			QueueStateItem qItem = (QueueStateItem)pair.getValue();

			gArray.add(qItem);
		}

		Collections.sort(gArray, new Comparator<QueueStateItem>() {
			public int compare(QueueStateItem lhs, QueueStateItem rhs)
			{
				return lhs.name.compareTo(rhs.name);
			}
		});

		queueCount = 0;
		supQueueCount = 0;

		for(int i = 0; i < gArray.size(); ++i) {
			QueueStateItem qItem = gArray.get(i);

			queueList[queueCount] = qItem.serviceID;
			++queueCount;

			if(UserStatus.isSupervised(qItem.serviceID)) {
				supQueueList[supQueueCount] = qItem.serviceID;
				++supQueueCount;
			}
		}
	}

	/**
	 * Builds "sids=" followed by comma-separated serviceID:staticUpdate:dynamicUpdate triples,
	 * e.g. "sids=7:3:9,12:3:0", or an empty string when no queue qualifies.
	 */
	public static String buildAQItems()
	{
		String activeQList = "";
		int firstRow = AgentFragment.getFirstDisplayRow();

		Iterator it = queueStates.entrySet().iterator();

		while (it.hasNext()) {
			HashMap.Entry pair = (HashMap.Entry)it.next();

			QueueStateItem qItem = (QueueStateItem)pair.getValue();

			Boolean ok = false;

			// A queue qualifies when it sits in the 20 rows starting at the first visible row
			// while queues are shown, when it has active alarms, or when it is supervised and has
			// nonzero gssAlarms.
			if(queuesVisible) {
				if(qItem.displayed  &&  qItem.displayRow >= firstRow  &&  qItem.displayRow < firstRow + 20)
					ok = true;
			}
			if(qItem.activeAlarms != 0) ok = true;

			int gAlarms = qItem.gssAlarms;
			if(UserStatus.isSupervised(qItem.serviceID)) {
				if(gAlarms != 0) ok = true;
			}

			if(ok) {
				if(activeQList.length() == 0)
					activeQList += "sids=";
				else
					activeQList += ",";

				activeQList += qItem.serviceID + ":" + qItem.staticUpdate + ":" + qItem.dynamicUpdate;
			}

			// The check follows the append, so the entry that crosses 1870 characters is kept;
			// later queues in map iteration order are left out.
			if(activeQList.length() > 1870) {
				break;
			}
		}

		return activeQList;
	}

	/**
	 * Sets gssAlarms, not activeAlarms; an unknown service ID is ignored.
	 */
	public static void setActiveAlarms(int serviceID, int value)
	{
		QueueStateItem qItem = findByQueueID(serviceID);
		if(qItem != null) qItem.gssAlarms = value;
	}
	
	public static int getTotalCount()
	{
		return queueCount;
	}
	
	public static int getDisplayCount()
	{
		return displayCount;
	}

	public static int getSupQueueCount()
	{
		return supQueueCount;
	}

	/**
	 * Counts queues, not alarm bits, and returns 0 unless supervision is active.
	 */
	public static int unConfirmedAlarms()
	{
		int nAlarms = 0;

		if(!UserStatus.superActive)
			return 0;

		Iterator it = queueStates.entrySet().iterator();

		while (it.hasNext()) {
			HashMap.Entry pair = (HashMap.Entry)it.next();

			QueueStateItem qItem = (QueueStateItem)pair.getValue();

			int alarms = qItem.activeAlarms & ~qItem.seenAlarms;
			if(alarms != 0)  ++nAlarms;
		}

		return nAlarms;
	}

	public static int activeAlarms()
	{
		int nAlarms = 0;

		if(!UserStatus.superActive)
			return 0;

		Iterator it = queueStates.entrySet().iterator();

		while (it.hasNext()) {
			HashMap.Entry pair = (HashMap.Entry)it.next();

			QueueStateItem qItem = (QueueStateItem)pair.getValue();

			if(qItem.activeAlarms != 0)  ++nAlarms;
		}

		return nAlarms;
	}

	/**
	 * Replacing the map and rebuilding leaves all three ID lists empty, and resetting
	 * lastStaticUpdate restarts its maximum from 0.
	 */
	public static void clearCache()
	{
		UserStatus.lastStaticUpdate = 0;
		queueCount   = 0;
		queueStates = new HashMap<String, QueueStateItem>();

		rebuildQueueList();
		rebuildDisplayList();
	}

	/**
	 * Clears the queue and agent caches only when hostName, systemID, ccName or the user name
	 * differs from the combination last stored; unchanged settings return at once.
	 */
	public static void setUserCombo()
	{
		String ucText = UserSettings.hostName + ":" + UserSettings.systemID + ":" + UserSettings.ccName + ":" + UserSettings.getUserName();

		if(ucText.equals(savedUserCombo))
			return;

		clearCache();
		AgStateItem.clearCache();

		savedUserCombo = ucText;

		AgentFragment.updateView();
	}
}
