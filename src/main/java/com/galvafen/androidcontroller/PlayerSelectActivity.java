/*
 * Lists game servers found on the local network by a repeating UDP broadcast and opens the game
 * screen for a chosen free paddle. A background SearchThread runs searchServers while
 * broadcastActive is set, sleeping 2 seconds between rounds; each round fills the Temp header and
 * child lists and the leftFree/rightFree lists, then raises listAdapterNeedsNotify. ListRefresher
 * runs on the UI thread every 500 ms and, holding the activity lock that searchServers holds for a
 * whole round, copies the Temp lists into the lists the adapter shows.
 */
package com.galvafen.androidcontroller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

public class PlayerSelectActivity extends Activity {

	private ExpandableListAdapter listAdapter;
	private ExpandableListView expListView;
	private List<String> listDataHeader;
	private HashMap<String, List<String>> listDataChild; //current page
	/**
	 * The Temp lists are written only by searchServers and read only by ListRefresher, both under
	 * the activity lock.
	 */
	private List<String> listDataHeaderTemp;
	private HashMap<String, List<String>> listDataChildTemp; //constructed page

	/**
	 * Host addresses whose last answer contained L (leftFree) or R (rightFree); the click listener
	 * checks them before opening the game screen.
	 */
	private List<String> leftFree = new ArrayList<String>();
	private List<String> rightFree = new ArrayList<String>();

	DatagramSocket socket;

	private String host;
	private int playerNo;

	boolean listAdapterNeedsNotify = false;

	Handler timerHandler = new Handler();
	SearchThread searchThread = new SearchThread();
	ListRefresher listRefresher = new ListRefresher();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playerselect);

		// get the listview
		expListView = findViewById(R.id.lvExp);

		// preparing list data
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<String>>();

		listDataHeaderTemp = new ArrayList<String>();
		listDataChildTemp = new HashMap<String, List<String>>();

		// creating list adapter
		listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

		// The thread starts with broadcastActive false, so it only sleeps until onResume sets the
		// flag.
		searchThread.start();
		timerHandler.postDelayed(listRefresher, 0);

		// setting list adapter
		expListView.setAdapter(listAdapter);

		// Listview on child click listener
		expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				// The header text is the server address, and the child index matches the order
				// searchServers adds children: 0 is left, 1 is right.
				host = listDataHeader.get(groupPosition);
				playerNo = childPosition;
				// Each paddle needs its host in the matching free list. Example: a host only in
				// rightFree ignores a click on child 0 and accepts child 1.
				if((playerNo!=0||leftFree.contains(host))&&(playerNo!=1||rightFree.contains(host)))
				{
					Bundle bnd = new Bundle(); //Connection info (host/playerNo) to the next screen
					bnd.putString("hostID", host); //Information host/player# key/value
					bnd.putInt("portNo", playerNo);
					Intent nextScreen = new Intent(PlayerSelectActivity.this, ActiveGameActivity.class); //Changing screens
					nextScreen.putExtras(bnd);
					searchThread.broadcastActive=false; //We don't need to search servers now
					startActivity(nextScreen);
					searchThread.broadcastActive=true;
				}

				return false;
			}
		});
	}

	public void onPause(){
		Log.i("playersel","onpau");
		searchThread.broadcastActive=false;
		super.onPause();
	}

	public void onDestroy(){
		searchThread.interrupt(); //Ends the search thread after its current round
		timerHandler.removeCallbacks(listRefresher);
		super.onDestroy();
	}

	public void onResume(){
		Log.i("playersel","onres");
		// Forces one refresh on return, so the adapter shows the last finished round at once.
		listAdapterNeedsNotify = true;
		searchThread.broadcastActive=true;
		super.onResume();
	}

	/**
	 * Runs on the search thread and fills only the Temp lists. listRefresher copies them into the
	 * adapter's lists on the UI thread, never during a round.
	 */
	public synchronized void searchServers(){
		// Clearing inside the synchronized method means the refresher never copies a half-built
		// round.
		listDataHeaderTemp.clear();
		listDataChildTemp.clear();

		String lpsSearch="LPC";
		InetAddress myIP = null;
		try {
            // myIP ends as the last address on any interface that is not 127.0.0.1.
            for (Enumeration<?> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
            {
                NetworkInterface n = (NetworkInterface) en.nextElement();
                for (Enumeration<?> ee = n.getInetAddresses(); ee.hasMoreElements(); )
                {
                    InetAddress i = (InetAddress) ee.nextElement();
                    if(!i.getHostAddress().equalsIgnoreCase("127.0.0.1")){
                        myIP = i;
                    }
                }
            }
        }
        catch (SocketException e1) {
                e1.printStackTrace();
        }

		try {
			InetAddress hostInet;
			if(myIP!=null)
			{
				byte[] bb = myIP.getAddress();
				bb[3] = (byte) 255;
				hostInet = InetAddress.getByAddress(bb);
			}
			else
			{
				hostInet = InetAddress.getByName("255.255.255.255");
			}

			hostInet = InetAddress.getByName(System.getProperty("broadcastAddress", "255.255.255.255"));
			byte[] bytes = lpsSearch.getBytes("UTF-8");
			DatagramPacket packet = new DatagramPacket(bytes, bytes.length, hostInet, 9879);
		    socket = new DatagramSocket();
		    socket.setBroadcast(true);
			socket.send(packet);
			// Each receive waits at most 100 ms, so a round takes about a second at most and
			// accepts at most 10 answers.
			socket.setSoTimeout(100);
			int count=0;
			byte[] buf = new byte[1024];
			leftFree.clear();
			rightFree.clear();
			for(int i=0; i<10; i++)
			{
				try {
					DatagramPacket packet2 = new DatagramPacket(buf, buf.length);
					socket.receive(packet2);
					// The packet's address prints as "/" plus the dotted address; substring(1)
					// drops the slash.
					String hostName = packet2.getAddress().toString().substring(1);
					listDataHeaderTemp.add(hostName);
					List<String> player = new ArrayList<String>();

					// An answer such as "LR" marks both paddles free and "R" only the right one;
					// left is always added before right.
					String answer = new String(packet2.getData(), 0, packet2.getLength()).trim();
					if(answer.contains("L"))
					{
						leftFree.add(hostName);
						player.add("Left player available!");
					}
					else
					{
						player.add("Left player in use, please be patient until the current user releases the paddle... ;-)");
					}
					if(answer.contains("R"))
					{
						rightFree.add(hostName);
						player.add("Right player available!");
					}
					else
						{player.add("Right player in use, please be patient until the current user releases the paddle... ;-)");}
					// count grows only on a received answer, so it indexes the header just added;
					// a host answering twice gets two headers but one map entry.
					listDataChildTemp.put(listDataHeaderTemp.get(count++), player);
				}catch(SocketTimeoutException e){} //Timeout is okay, no answer -> no server listening
			}

			socket.close();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			Log.e("abcd", "send failed "+e.getMessage());
			e.printStackTrace();
		}
		finally {
			if(socket!=null)socket.close(); //Also when a send or receive failed
		}

		Log.i("listnotify","2");
		// Raised even when the round failed, so the refresher then shows whatever the Temp lists
		// hold.
		listAdapterNeedsNotify = true;
	}

	public class SearchThread extends Thread{
		private boolean broadcastActive=false;

		public void run(){
			while(true){
				if(broadcastActive)searchServers(); //Send a server search request every 2 seconds
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt from onDestroy during a round stays pending, so the next sleep
					// throws at once and the loop ends.
					return; //The activity is destroyed
				}
			}
		}
	}

	public class ListRefresher implements Runnable{
		private boolean broadcastActive=false;

		@Override
		public void run(){
			if(listAdapterNeedsNotify){
				// Because searchServers is synchronized on the activity, the UI thread may wait
				// here for up to one round.
				synchronized(PlayerSelectActivity.this){ //Waits for a running search round to end
					listAdapterNeedsNotify = false;
					listDataHeader.clear();
					listDataChild.clear();
					listDataHeader.addAll(listDataHeaderTemp);
					listDataChild.putAll(listDataChildTemp);
				}
				listAdapter.notifyDataSetChanged();
			}
			// Reposted every time, so refreshing continues until onDestroy removes the callback.
			timerHandler.postDelayed(this, 500);
		}

	}
}
