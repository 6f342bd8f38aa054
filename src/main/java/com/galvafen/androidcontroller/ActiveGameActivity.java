package com.galvafen.androidcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * Game screen: connects over UDP to the chosen host and side, streams accelerometer tilt as paddle
 * positions, and shows scores the server sends back.
 */
public class ActiveGameActivity extends Activity implements SensorEventListener{

	private static DatagramSocket socket; //Socket to the game server
	private boolean connectedToServer = false; //Tells us if we are connected to the server
	private boolean connectionError = false; //Error during connection procedure
	SocketAddress target = null; //Server information
	int saveTimeout;
	String host = ""; //Server name
	int playerNo = 0; //Which port (kind of player)

	private SensorManager mSensorManager; //Sensor information
	private Sensor mAccelerometer;
	int sensorUpdateCounter =0;  //Counts sensor updates, every 100th one we check for incoming scores
	ConnectThread connectThread = null; //We need the connect & disconnect threads outside the onResume() & onPause() to have control over them
	DisconnectThread disconnectThread = null;

	HandlerThread handlerThread; //Sensor thread, started on resume and quit on pause
	Handler timerHandler = new Handler(); //Score & disconnect handling
	ScoreUpdater scoreUpdater = new ScoreUpdater(); //Score updater
	boolean scoreUpdate=false; //Is there a new score to read?
	boolean pbyesRecieved=false; //PBYE recieved from server? -> disconnect
	int scoreUs, scoreThem=0; //Scores

	/**
	 * Every paddle message is two bytes: the position byte followed by a zero.
	 */
	private static void sendByte(DatagramSocket socket, byte payload, SocketAddress target)
			throws SocketException, IOException {
		socket.send(new DatagramPacket(new byte[] {payload,0}, 2, target));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("abcd","onCreate"); //Log to see where the errors occur
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activegame);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE); //Access to accelerometer
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		Button btnClose = findViewById(R.id.btnClose); //Button to quit the game, going back to the previous screen
		Intent startIntent = getIntent(); //Where are we coming from, going to?
		Bundle extras = startIntent.getExtras(); //Host to connect to, and player kind
		if(extras !=null)
		{
			host = extras.getString("hostID");
			playerNo = extras.getInt("portNo");
		}

		//Creating the button and its listener to close the activity
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				disconnect(); //Disconnects from the server if connected
				finish(); //Close the activity

			}
		});
	}

	/**
	 * Each pause ends the session. The next onResume connects again with a fresh socket.
	 */
	public void onPause(){ //If the back button is pressed, we should disconnect
		disconnect();
		handlerThread.quitSafely(); //onResume starts a new one
		timerHandler.removeCallbacks(scoreUpdater); //onResume posts it again
		super.onPause();
	}

	public void onResume(){

		Log.i("abcd","onResume"); //Log to see where the errors occur
		//Sensor events are delivered on a separate handler thread
		handlerThread = new HandlerThread("handlerThread");
		handlerThread.start();
		Handler handler = new Handler(handlerThread.getLooper());
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME, handler);
		// Scores are read on the sensor thread but shown from here, on the UI thread.
		timerHandler.postDelayed(scoreUpdater, 0); //Starting to check whether we have received a new score
		super.onResume();
		// This blocks the UI thread until the connect thread ends, which takes at most about 2 s
		// because of its receive timeout.
		connectToServer();
	}

	public void connectToServer(){
		connectThread = new ConnectThread();
		connectThread.start(); //Creating the thread and start it
		try {
			connectThread.join(); //Join the thread to wait for its results
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(connectionError)
		{
			disconnect();
			finish(); //If any of the socket functions fails, we quit
		}

		//Setting a text that displays which player we are playing
		if (playerNo==0){((TextView)findViewById(R.id.tvPlayer)).setText("Playing as left player");}
		else{((TextView)findViewById(R.id.tvPlayer)).setText("Playing as right player");}
	}

	/**
	 * Runs even when no connection was made; the PBYE is only sent if connectedToServer is set.
	 */
	public void disconnect(){
		Log.i("disc","disconnect"+connectedToServer); //Logging to see where errors occur


		//Unregister the sensor and send PBYE to the server
		mSensorManager.unregisterListener(this);

		disconnectThread = new DisconnectThread(); //Disconnect from the server on the back button
		disconnectThread.start(); //Disconnecting
		try {
			disconnectThread.join(); //Waiting for the disconnection to complete
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onSensorChanged(SensorEvent event) { //Sensor updates
		//Element 1 of the array is the y axis (portait mode)
		if(connectedToServer==true&&socket!=null)
		{
			float yval = event.values[1]; //Sensor value
			// Example: a reading of 2.0 becomes -60, then 195 after the shift, and is sent as byte
			// 0xC3. A reading of -5.0 becomes 150 and is clamped to 126. So 0..126 means one
			// direction, and 129..255 means the other, with -126 mapped to 129.
			yval*=-30; //Scaling the value to match the -126..126 range, setting sensor sensibility
			if(yval>126){yval=126;} //Limiting values to -126..126
			if(yval<-126){yval=-126;}
			if(yval<0){yval+=255;} //Negative values are shifted into the upper part of the 0..255 range

			sensorUpdateCounter++; //Every 100th sensor update we check for incoming data
			try {
				if(socket!=null&&target!=null){ //Socket still exists?
					// Only ports 8080 and 8081 exist, so any other playerNo ends the screen.
					if(playerNo==0||playerNo==1)//Player selected?
					{
						sendByte(socket, (byte) yval, target); //Sending the sensor updates to the server if connected
					}
					else //If no player is selected
					{
						Toast.makeText(this, "Problem with server selection! Wrong Port.", Toast.LENGTH_SHORT).show(); //Toast a error message
						finish(); //Closing the activity, going back to previous one
					}
				}
			} catch (IOException e) {
				disconnect(); //Socket I/O failed
				finish();
				return;
			}

			// Incoming packets are read here, on the sensor thread, so no second socket or thread
			// is needed for them.
			if(sensorUpdateCounter%100==0) //Every 100th sensor update
			{
				try {
					saveTimeout = socket.getSoTimeout();
				} catch (SocketException e) {
				}
				try {
					socket.setSoTimeout(1); //Making the socket timeout almost immediately so the sensor thread isn't blocked
				} catch (SocketException e) {
				}
				try {
					socket.setSoTimeout(1);
				} catch (SocketException e) {
				}
				//Receiving score here to reduce # of sockets we use
				byte[] receivePoints = new byte[6];
				DatagramPacket rcvPointsPacket = new DatagramPacket(receivePoints, 0, receivePoints.length);
				try {
					socket.receive(rcvPointsPacket);
				} catch (IOException e) {
					return;
				}
				// A score packet is exactly 3 bytes: 'P', our score, their score. The scores are
				// read as signed bytes.
				if(rcvPointsPacket.getLength()==3&&receivePoints[0]==(byte)'P')
				{
					scoreUs=receivePoints[1];
					scoreThem=receivePoints[2];
					scoreUpdate=true;
				}
				else if(rcvPointsPacket.getLength()==5&&receivePoints[0]==(byte)'P'&&receivePoints[1]==(byte)'B'&&receivePoints[2]==(byte)'Y'&&receivePoints[3]==(byte)'E'&&receivePoints[4]==(byte)'S')
				{
					pbyesRecieved=true;
				}
				try {
					socket.setSoTimeout(saveTimeout);
				} catch (SocketException e) {
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	//Connects to the server: sends PSYN, waits for PSYNACK and answers with PACK
	public class ConnectThread extends Thread{

		@Override
		public void run(){

			Log.i("abcd", "connect"); //Logging to see where errors occur

			byte[] receiveData = new byte[1024]; //Buffer to receive messages from server
			try {
				String lpsSyn="PSYN";
				String targetHost = host;
				byte[] bytes;

				try{
					bytes = lpsSyn.getBytes("UTF-8");
				}catch (UnsupportedEncodingException e){
					connectionError=true;
					return;
				}

				target =
						new InetSocketAddress(targetHost, 8080+playerNo); //Changes port depending on player
				DatagramPacket packet = new DatagramPacket(bytes, bytes.length, target); //Building the sending packet

				socket = new DatagramSocket(); //Creating the socket
				// Bounds the wait for PSYNACK to 2000 ms; a timeout counts as a connection error.
				socket.setSoTimeout(2000); //Setting socket timeout
				if (targetHost=="")
				{
					connectionError=true;
				}
				else if (socket!=null&&target!=null&&targetHost!="")
				{
					try {
						Log.i("bytes", String.valueOf(bytes.length));
						socket.send(packet);
					} catch (IOException e) {
						connectionError=true;
						return;
					}
					DatagramPacket receivePacket = new DatagramPacket(receiveData, 0, receiveData.length); //Buffer to store the received packet
					try {
						socket.receive(receivePacket);
					} catch (IOException e) {
						connectionError=true;
						return;
					}

					// Only an exact 7-byte "PSYNACK" is accepted. Any other reply aborts the
					// connection.
					if(receivePacket.getLength()==7&&receiveData[0]==(byte)'P'&&receiveData[1]==(byte)'S'&&receiveData[2]==(byte)'Y'&&receiveData[3]==(byte)'N'&&receiveData[4]==(byte)'A'&&receiveData[5]==(byte)'C'&&receiveData[6]==(byte)'K') //A PSYNACK is received, connection successful, sending PACK
					{
						try{
							bytes = "PACK".getBytes("UTF-8");
						}catch (UnsupportedEncodingException e){
							connectionError=true;
							return;
						}
						packet = new DatagramPacket(bytes, bytes.length, target); //Building packet
						try {
							Log.i("bytes", String.valueOf(bytes.length));
							socket.send(packet);
						} catch (IOException e) {
							connectionError=true;
							return;
						}
						// Set only after PACK was sent. onSensorChanged sends nothing until this
						// is true.
						connectedToServer=true; //We are connected to the server
						Log.i("conn","connected:"+connectedToServer); //Logging to see where errors occur (connected)
					}
					else
					{
						connectionError=true;
						return;
					}
				}
				else
				{
					connectionError=true;
					return;
				}
			} catch (SocketException e) {
				connectionError=true;
				return;
			}
		}
	}

	public class DisconnectThread extends Thread{ //Network access has to happen off the UI thread
		@Override
		public void run(){
				if(connectedToServer==true) //Connection established?
				{
					try{
						byte[] bytes = "PBYE".getBytes("UTF-8");
						DatagramPacket packet = new DatagramPacket(bytes, bytes.length, target); //Building PBYE packet
						if(socket!=null&&target!=null) {
							socket.send(packet); //Sending PBYE, game is exited
							Log.i("send","pbye");
						}
					}catch(UnsupportedEncodingException e){
					} catch (IOException e) {
					}
				}
				// Cleared whether or not PBYE went out, so sensor updates stop sending.
				connectedToServer=false;
				socket.close(); //Closing socket to free the port
		}
	}

	public class ScoreUpdater implements Runnable{ //Score updates

		@Override
		public void run(){ //If the sensor update method has received a new score,
			if(scoreUpdate){ // we update the score here
				TextView tvPoints = findViewById(R.id.tvPoints);
				tvPoints.setText(scoreUs+":"+scoreThem);
				// A score of 9 for us is shown as a win; any other score update shows a loss.
				if(scoreUs==9)
				{
					((TextView) findViewById(R.id.tvScore)).setText("Last game:\n\nYOU WON!");
				}
				else
				{
					((TextView) findViewById(R.id.tvScore)).setText("Last game:\n\nYOU LOST!");
				}
			}
			if(pbyesRecieved) //After getting PBYE, disconnect from that game
			{
				disconnect();
				finish();
			}
			else {
				// Keeps polling every 500 ms until PBYES arrives or the screen pauses. After PBYES,
				// the loop is not reposted.
				timerHandler.postDelayed(this, 500); //Check again in 500ms
			}
		}
	}
}
