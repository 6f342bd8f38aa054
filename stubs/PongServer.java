/*
 * Stand-in for the Pong game that runs on a computer (not part of this app, and not rebuilt here:
 * no ball, no drawing). It speaks the game's side of the UDP protocol that the app uses, so the
 * app can be run and tried against it. Start it with: java stubs/PongServer.java
 *
 * UDP 9879 answers "LPC" with "L" and/or "R" for each free paddle; UDP 8080 (left) and 8081 (right)
 * take PSYN/PACK, paddle positions and PBYE. Commands on standard input:
 *   score A B   sends each connected side 'P', own score, other's score (left A,B; right B,A)
 *   bye         sends "PBYES" to each connected side and frees it
 * It prints one line for each event.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;

public class PongServer {

	static final String[] SIDES = {"left", "right"};
	static final DatagramSocket[] sockets = new DatagramSocket[2]; //Ports 8080 and 8081
	static final SocketAddress[] players = new SocketAddress[2]; //Who holds each paddle, null when free

	public static void main(String[] args) throws IOException {
		DatagramSocket search = new DatagramSocket(9879);
		for (int side = 0; side < 2; side++) {
			sockets[side] = new DatagramSocket(8080 + side);
			int s = side;
			new Thread(() -> listen(sockets[s], s)).start();
		}
		new Thread(() -> listen(search, -1)).start();
		System.out.println("ready on UDP 9879, 8080 (left) and 8081 (right)");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			if (line.trim().matches("bye|score\\s+\\d{1,3}\\s+\\d{1,3}")) {
				command(line.trim().split("\\s+"));
			} else {
				System.out.println("commands: score A B, bye");
			}
		}
	}

	static void listen(DatagramSocket socket, int side) {
		byte[] buf = new byte[1024];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
				received(socket, side, packet);
			} catch (IOException e) {
				System.out.println("error: " + e.getMessage());
			}
		}
	}

	static synchronized void received(DatagramSocket socket, int side, DatagramPacket packet) throws IOException {
		String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
		SocketAddress from = packet.getSocketAddress();
		if (side < 0) {
			if (text.equals("LPC")) {
				String free = (players[0] == null ? "L" : "") + (players[1] == null ? "R" : "");
				send(socket, from, free.getBytes("UTF-8"), "free paddles \"" + free + "\"");
			}
		} else if (text.equals("PSYN")) {
			send(socket, from, "PSYNACK".getBytes("UTF-8"), "PSYNACK");
		} else if (text.equals("PACK")) {
			players[side] = from;
			System.out.println(SIDES[side] + " taken by " + from);
		} else if (text.equals("PBYE")) {
			players[side] = null;
			System.out.println(SIDES[side] + " freed by PBYE");
		} else if (packet.getLength() == 2) {
			int position = packet.getData()[0] & 0xff; //0..126 as they are; 129..254 stand for -126..-1, which the app shifts up by 255
			System.out.println(SIDES[side] + " position " + (position > 128 ? position - 255 : position));
		}
	}

	static synchronized void command(String[] words) throws IOException {
		for (int side = 0; side < 2; side++) {
			if (players[side] == null) {
				continue;
			}
			if (words[0].equals("score")) {
				int us = Integer.parseInt(words[1 + side]), them = Integer.parseInt(words[2 - side]);
				send(sockets[side], players[side], new byte[] {'P', (byte) us, (byte) them}, "score " + us + ":" + them);
			} else {
				send(sockets[side], players[side], "PBYES".getBytes("UTF-8"), "PBYES");
				players[side] = null;
				System.out.println(SIDES[side] + " freed by bye");
			}
		}
	}

	static void send(DatagramSocket socket, SocketAddress to, byte[] data, String what) throws IOException {
		socket.send(new DatagramPacket(data, data.length, to));
		System.out.println("sent " + what + " to " + to);
	}
}
