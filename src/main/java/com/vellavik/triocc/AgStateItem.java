/*
 * Keeps a static cache of agent state records keyed by the agent ID as a string, filled from
 * tagged text messages read with xtag, and turns it into a sorted, filtered array of IDs that a
 * list reads by position. AddFromString creates or updates records, and the staffing handlers fill
 * the active and available sublists from "staff" fields. rebuildDisplayList then filters and sorts
 * by the modes held in QueueStateItem, and in dual mode adds negative marker IDs for labels and
 * empty groups. dispItemAtIndex maps a position back to a record, so rebuildDisplayList has to run
 * after the maps change before the list shows those changes.
 */
package com.vellavik.triocc;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AgStateItem
	{
	static final String TAG="AgStateItem";
	public int agentID;
	/**
	 * 0 for agent rows and the empty-group placeholder; 1 and 2 mark the two shared label items
	 * made in dispItemAtIndex.
	 */
	public int dispType=0;
	public int logon;
	public int ready;
	public String name="";
	public String roleName="";
	public String skillText="";
	public int curRole=0;
	public int client=0;
	public int mobType=0;
	/**
	 * Set by rebuildDisplayList, and true only in service-agents mode when the ID is in
	 * activeList.
	 */
	public Boolean activeInService;
	public String sortString="";
	public String ncNumList="";
	public String extension="";
	/**
	 * Skill number as text mapped to skill text; handleGetOtherAgInfo sets entries and
	 * handleGetSkills appends to entries that already exist.
	 */
	public HashMap<String, String> targetSkills=new HashMap<String, String>();  // for role activity

	/**
	 * An existing record is updated in place, so the object held in agentStates stays the same;
	 * fields not carried by the message, such as targetSkills, keep their values. A missing id
	 * gives agent 0. mobType holds the character code of the first letter of "mob", so "M" gives
	 * 77 and an empty value gives 0.
	 */
	static public AgStateItem AddFromString(String items)
		{
		int agid=xtag.intOrDefault(items,"id",0);
		String key=""+agid;
		AgStateItem ag=findByAgentID(agid);
		
		if(ag==null)
			{
			ag=new AgStateItem();
			ag.agentID=agid;
			agStates.put(key, ag);
			}
		ag.logon=xtag.intOrDefault(items,"logon",0);
		ag.ready=xtag.intOrDefault(items,"ready",0);
		ag.client=xtag.intOrDefault(items,"client",0);
		ag.roleName=xtag.stringOrDefault(items,"rolename","");
		ag.name=xtag.stringOrDefault(items,"name","");
		ag.curRole=xtag.intOrDefault(items,"role",0);
		String mobtype=xtag.stringOrDefault(items,"mob","");
		if(mobtype.length()>0)
			ag.mobType=mobtype.charAt(0);
		else ag.mobType=0;
		return(ag);
		
		}
	
	/**
	 * Keyed by the decimal string of the agent ID; clearCache replaces the whole map.
	 */
	static HashMap<String, AgStateItem> agStates=new HashMap<String, AgStateItem>();
	/**
	 * Agent key mapped to the text after the first colon of a staff entry, filled by setSublist.
	 */
	static HashMap<String, String> activeList=new HashMap<String, String>();
	static HashMap<String, String> inactiveList=new HashMap<String, String>();
	static public final int MAX_AGENTS=1000;
	static int queueList[]=new int[MAX_AGENTS];
	/**
	 * Holds agent IDs in display order, or -1 and -2 for labels and -3 for an empty group. Only
	 * the first displayCount entries are valid, and the array grows but never shrinks.
	 */
	static int displayList[]=new int[MAX_AGENTS];
	static int queueCount=0;
	static int displayCount=0;

	static public AgStateItem findByAgentID(int agent)
		{
		String key=""+agent;
		
		return(agStates.get(key));
		}
	
	// Builds the sorted array of agent ID's used for display access
	static public void rebuildDisplayList()
		{
		ArrayList<AgStateItem> templist=new ArrayList<AgStateItem>();
		
		for(Map.Entry<String, AgStateItem> entry : agStates.entrySet()) 
			{
		    AgStateItem item=entry.getValue();
		    // Cleared on each rebuild so an agent no longer in activeList loses its old skill
		    // text.
		    item.skillText="";
		    
		    // A name "Smith,Jane" gives "Smith Jane", a name without a comma is kept as is, and
		    // parts after a second comma are dropped.
		    String nameParts[]=item.name.split(",");
		    
		    if(nameParts.length>1)
		    	item.sortString=nameParts[0]+" "+nameParts[1];
		    else if(nameParts.length>0)
		    	item.sortString=nameParts[0];
		    else item.sortString="";
		    
    		Boolean addIt=false;
		    item.activeInService=false;
		    // In service-agents mode only agents in one of the two sublists are kept. With order
		    // ACTIVE an active "Smith Jane" becomes "0Smith Jane" and an available one "1Smith
		    // Jane", so the sort keeps the groups apart; ALPHA order adds no prefix.
		    if(QueueStateItem.mainDispType==QueueStateItem.DM_SRVAGENTS)
				{
		    	// prefix sortString with group order depending on staffing list
		    	String skey=""+item.agentID;
		    	String foundText=activeList.get(skey);
		    	if(foundText!=null)
		    		{
		    		item.activeInService=true;
		    		addIt=true;
		    		// A value of "3:sales" gives skillText "sales"; a value with no colon leaves
		    		// it empty.
		    		String[] fields=foundText.split(":");
		    		if(fields.length>1)
		    			item.skillText=fields[1];

		    		if(QueueStateItem.srvAgSortOrder==QueueStateItem.DM_SRVAGENTS_ACTIVE)
			    		item.sortString="0"+item.sortString;
		    		if(QueueStateItem.srvAgSortOrder==QueueStateItem.DM_SRVAGENTS_INACTIVE)
			    		item.sortString="1"+item.sortString;
		    		}
	    		// An agent in both lists gets a second prefix in front of the first, and is later
	    		// placed in the active group because activeInService is true.
	    		if((inactiveList.get(skey)!=null))
		    		{
	    			addIt=true;
		    		if(QueueStateItem.srvAgSortOrder==QueueStateItem.DM_SRVAGENTS_ACTIVE)
			    		item.sortString="1"+item.sortString;
		    		if(QueueStateItem.srvAgSortOrder==QueueStateItem.DM_SRVAGENTS_INACTIVE)
			    		item.sortString="0"+item.sortString;
		    		}
				}
		    else
		    	{  // check sort order. select option adds others
		    	// ALL keeps every agent, LOGON keeps only logon==1 and READY only ready==1; any
		    	// other value keeps no one.
		    	if(QueueStateItem.agSortOrder==QueueStateItem.DM_AGENTS_ALL)
		    		addIt=true;
		    	else if(QueueStateItem.agSortOrder==QueueStateItem.DM_AGENTS_LOGON && item.logon==1)
		    		addIt=true;
		    	else if(QueueStateItem.agSortOrder==QueueStateItem.DM_AGENTS_READY && item.ready==1)
		    		addIt=true;
		    	}
		    
		    if(addIt)
		    	templist.add(item);
			}
		Collections.sort(templist, new Comparator<AgStateItem>()
				{ 
			public int compare(AgStateItem a, AgStateItem b)
				{
			    String one=a.sortString;
			    String two=b.sortString;
			    
			    String arr1[]=one.split(",");
			    String arr2[]=two.split(",");
			    if(arr1.length>1)
			    	one=arr1[1]+" "+arr1[0];
			    else one=arr1[0];
			    if(arr2.length>1)
			    	two=arr2[1]+" "+arr2[0];
			    else two=arr2[0];
			    
			    // Ordering ignores case, so the group prefix decides first: "0Smith Jane" sorts
			    // before "1Adams Bob".
			    return(one.compareToIgnoreCase(two));
		     	}
			} 
			); 
			
		
		// now copy to work list, intersperse labels if needed
		displayCount=0;
		// Room for every agent, and for the two labels and two placeholders of dual mode.
		if(displayList.length<templist.size()+4)
			displayList=new int[templist.size()+4];
		// Dual groups only when a service order other than alphabetical is chosen; otherwise IDs
		// are copied in sorted order with no markers.
		if(QueueStateItem.mainDispType==QueueStateItem.DM_SRVAGENTS && QueueStateItem.srvAgSortOrder!=QueueStateItem.DM_SRVAGENTS_ALPHA)
			buildDualGroups(templist);
		else
			for(Iterator<AgStateItem> i = templist.iterator(); i.hasNext();)
				{
				AgStateItem temp = i.next();
				// displayList was sized above for the agents of templist, and in dual mode for the
				// two labels and up to two placeholders beside them.
				displayList[displayCount]=temp.agentID;
				displayCount++;
				}
		
			}
	static AgStateItem label1Item;
	static AgStateItem label2Item;
	static AgStateItem zeroCountItem;
	
	/**
	 * Appends at displayCount. A first pass counts the matching agents so that an empty group gets
	 * one -3 placeholder, and a second pass copies the matches in sorted order.
	 */
	static void buildOneGroups(ArrayList<AgStateItem> templist,boolean wantInService)
		{
		int count=0;
		for(int i=0;i<templist.size();++i)
			{
	    	boolean found=templist.get(i).activeInService;    	
	    	if(wantInService==found)
	    		count++;
			}
		if(count==0)
			{
			// placeholder entry for an empty group
			displayList[displayCount]=-3;
			displayCount++;
			}
		for(int i=0;i<templist.size();++i)
			{
			AgStateItem asi=templist.get(i);
			boolean found=asi.activeInService;
			if(wantInService==found)
				{
				displayList[displayCount]=asi.agentID;
				displayCount++;
				}
			}
		}
	
	/**
	 * ACTIVE order writes label -1, the active group, label -2, then the rest; any other order
	 * writes them reversed. At most two labels and two placeholders are added, which fits the
	 * size+4 sizing in rebuildDisplayList.
	 */
	static void buildDualGroups(ArrayList<AgStateItem> templist)
		{
		// copy both groups over, each preceded by its label
		displayCount=0;
		if(QueueStateItem.srvAgSortOrder==QueueStateItem.DM_SRVAGENTS_ACTIVE)
			{
			displayList[displayCount]=-1;
			displayCount++;
			buildOneGroups(templist,true);
			
			displayList[displayCount]=-2;
			displayCount++;
			buildOneGroups(templist,false);
			}
		else
			{
			displayList[displayCount]=-2;
			displayCount++;
			buildOneGroups(templist,false);
			displayList[displayCount]=-1;
			displayCount++;
			buildOneGroups(templist,true);
			}
		}
	
	/**
	 * Indexes at or past displayCount give null. Markers return one lazily made shared item each,
	 * and other IDs return whatever agStates holds for them.
	 */
	static public AgStateItem dispItemAtIndex(int which)
		{
		if(which>=displayCount)
			return(null);
		
		int id=displayList[which];
		
		if(id==-1)
			{
			if(label1Item==null)
				{
				label1Item=new AgStateItem();
				label1Item.dispType=1;
				}
			return(label1Item);
			}
		if(id==-2)
			{
			if(label2Item==null)
				{
				label2Item=new AgStateItem();
				label2Item.dispType=2;
				}
			return(label2Item);
			}
		if(id==-3)
			{
			if(zeroCountItem==null)
				{
				zeroCountItem=new AgStateItem();
				zeroCountItem.dispType=0;
				zeroCountItem.agentID=-3;
				}
			return(zeroCountItem);
			}

		String key=""+id;
		AgStateItem ag= agStates.get(key);
		
		return(ag);
		}

	static void setSublist(HashMap<String, String> list,String doc)
		{
		// Cleared first, so an empty or missing staff field leaves the list empty.
		list.clear();
		String staff=xtag.stringOrDefault(doc,"staff","");
		if(staff.length()==0) return; // if empty don't fill up ag list
		
		String entries[]=staff.split(",");
		if(entries!=null && entries.length>0)
			{
			for(int i=0;i<entries.length;++i)
				{
				// Each entry is "id:text" with an optional third part. For example, "12:3:sales"
				// stores key "12" with value "3:sales". An entry without a colon throws on
				// fields[1] and is skipped. Parts after the third are dropped.
				String fields[]=entries[i].split(":");
				try
					{
					if(fields.length>0)
						{
						String agentKey=fields[0];
						String text=fields[1];
						if(fields.length>2)
							text=text+":"+fields[2];
						list.put(agentKey, text);
						}
					}
				catch(Exception e)
					{
					
					}
				}
			}
		}

	/**
	 * Logs each activeList entry for debugging.
	 */
	static void dumpActive()
		{
		for(Map.Entry<String, String> entry : activeList.entrySet()) 
			{
		    String key=entry.getKey();
		    String item=entry.getValue();
		    Log.i(TAG,"Ag:"+key+" "+item);
		    
			}
		}

	/**
	 * Only skill numbers already in targetSkills are extended: an existing "5"→"sales" and entry
	 * "5:billing" give "sales|billing". Unknown numbers are ignored, and each repeated call
	 * appends again. A bad entry is skipped on its own.
	 */
	public static void handleGetSkills(String doc)
		{
		int agid=xtag.intOrDefault(doc,"id",0);
		AgStateItem item= findByAgentID(agid);
		if(item==null) return;
		
		String roles=xtag.stringOrDefault(doc,"skills","");
		
		String rolesplit[]=roles.split(",");
		for(int i=0;i<rolesplit.length;++i)
			{
			try
				{
				String parts[]=rolesplit[i].split(":");
				if(parts.length>1)
					{
					int skillnum=Integer.parseInt(parts[0]);
					String skill=parts[1];
					
					String existing=item.targetSkills.get(""+skillnum);
					if(existing!=null)
						item.targetSkills.put(""+skillnum, existing+"|"+skill);
					}
						
				}
			catch(Exception e)
				{
				
				}
			}
		Log.i(TAG,"Roles set");
		AgRoleActivity.refreshView();
		}
	
	/**
	 * "current" fills activeList and then asks for the second list; "available" fills inactiveList
	 * and then sends a lookup request. Any other type is ignored, and the display list is not
	 * rebuilt here.
	 */
	public static void handleGetStaffing(String doc)
		{
		String stype=xtag.stringOrDefault(doc,"type","");
		if(stype.length()==0) return; // if empty don't fill up ag list
		
		if(stype.equals("current"))
			{
			setSublist(activeList,doc);
			HostCommHandler.requestGetStaffing(QueueStateItem.tuneInService, 2);
			}
		else if(stype.equals("available"))
			{
			setSublist(inactiveList,doc);
			dumpActive();
			HostCommHandler.requestLookup("A", "");
			}
		}

	public static void clearCache()
		{
		// The sublists are kept, so in dual mode the rebuilt list holds only labels and
		// placeholders until agents are added again.
		UserStatus.lastStaticUpdate=0;
		queueCount=0;
		// A new map is assigned, so records held elsewhere are no longer reached through
		// findByAgentID.
		agStates=new HashMap<String, AgStateItem>();
		rebuildDisplayList();
		}
	
	/**
	 * Only known agents are updated. ncNumList and extension are overwritten even with empty
	 * values, and name is only logged.
	 */
	public static void handleGetOtherAgInfo(String doc)
		{
		int agid=xtag.intOrDefault(doc,"agid",0);
		AgStateItem item= findByAgentID(agid);
		if(item==null) return;
		Log.i(TAG,"handleGetOtherAgInfo:Got info for agent "+agid);

		String name=xtag.stringOrDefault(doc,"name","");
		String ncnum=xtag.stringOrDefault(doc,"ncnum","");
		String ext=xtag.stringOrDefault(doc,"ext","");

		Log.i(TAG,"handleGetOtherAgInfo:Name="+name+" ncnum="+ncnum);

		item.ncNumList=ncnum;
		item.extension=ext;
		
		String roles=xtag.stringOrDefault(doc,"roles","");
		String rolesplit[]=roles.split(",");
		for(int i=0;i<rolesplit.length;++i)
			{
			try
				{
				String parts[]=rolesplit[i].split(":");
				if(parts.length>1)
					{
					int skillnum=Integer.parseInt(parts[0]);
					String skill=parts[1];
					// Replaces the text for this skill number, while numbers from earlier calls
					// that are not in this message stay.
					item.targetSkills.put(""+skillnum, skill);
					}
						
				}
			catch(Exception e)
				{
				
				}
			}
		
		Log.i(TAG,"Roles set");
		AgRoleActivity.refreshView();
		
		// The skill request is sent only when a service is selected.
		if(QueueStateItem.tuneInService!=0)
			HostCommHandler.requestGetSkillsForAgent(agid,QueueStateItem.tuneInService);
		
		}

	}
