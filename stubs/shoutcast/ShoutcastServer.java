// Stand-in for a Shoutcast (v1) radio server, so that the live-stream screens and their track info
// can be tried on this machine. It streams one MP3 file in a loop to each listener, at the bitrate,
// serves /listen.pls (a playlist naming the stream) and the status page /7.html from its real state:
//   <html><body>CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
// Run:        java stubs/shoutcast/ShoutcastServer.java <port> <audio-file> [max] [bitrate] [title]
// In-process: new ShoutcastServer(audio, max, bitrate, title).start(port) returns the bound port
//             (0 picks a free one); stop() closes it and every listener.
package shoutcast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShoutcastServer {

    private final byte[] audio;
    private final int maxListeners;
    private final int bitrate;
    private final String title;
    private final List<Socket> listeners = new ArrayList<Socket>();
    private int peakListeners;
    private ServerSocket server;

    public ShoutcastServer(byte[] audio, int maxListeners, int bitrate, String title) {
        this.audio = audio;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/shoutcast/ShoutcastServer.java <port> <audio-file> [max] [bitrate] [title]");
            System.exit(2);
        }
        Path file = Paths.get(args[1]);
        int max = (args.length > 2) ? Integer.parseInt(args[2]) : 32;
        int bitrate = (args.length > 3) ? Integer.parseInt(args[3]) : 128;
        String title = (args.length > 4) ? args[4] : file.getFileName().toString();
        int port = new ShoutcastServer(Files.readAllBytes(file), max, bitrate, title).start(Integer.parseInt(args[0]));
        System.out.println("Stream: http://localhost:" + port + "/  status page: http://localhost:" + port + "/7.html");
    }

    /** Listens on localhost at the port (0: any free one) and returns the port it got. */
    public synchronized int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "shoutcast-accept").start();
        return server.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        server.close();
        for (Socket listener : listeners) {
            listener.close();
        }
        listeners.clear();
    }

    private void accept() {
        while (true) {
            try {
                Socket client = server.accept();
                new Thread(() -> serve(client), "shoutcast-client").start();
            } catch (IOException e) {
                return; // stopped
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            for (String header = in.readLine(); (header != null) && !header.isEmpty(); header = in.readLine()) {
                // The request's headers are not needed.
            }
            OutputStream out = socket.getOutputStream();
            if ((request.length > 1) && request[1].startsWith("/7.html")) {
                String page = statusPage();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length()
                        + "\r\n\r\n" + page).getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            if ((request.length > 1) && request[1].startsWith("/listen.pls")) {
                // The playlist naming this server's stream (relative to this address), as Shoutcast servers give it.
                String pls = "[playlist]\nNumberOfEntries=1\nFile1=/\nTitle1=" + title + "\nLength1=-1\nVersion=2\n";
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-scpls\r\nContent-Length: " + pls.length()
                        + "\r\n\r\n" + pls).getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            if (!join(socket)) {
                out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + title + "\r\nicy-br: " + bitrate
                        + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                stream(out);
            } finally {
                leave(socket);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stopped.
        }
    }

    /** A tenth of a second of audio at the bitrate, every tenth of a second, until a write fails. */
    private void stream(OutputStream out) throws IOException, InterruptedException {
        int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
        int position = 0;
        while (true) {
            int count = Math.min(chunk, audio.length - position);
            out.write(audio, position, count);
            out.flush();
            position = (position + count) % audio.length;
            Thread.sleep(100);
        }
    }

    private synchronized boolean join(Socket listener) {
        if (server.isClosed() || (listeners.size() >= maxListeners)) {
            return false;
        }
        listeners.add(listener);
        peakListeners = Math.max(peakListeners, listeners.size());
        return true;
    }

    private synchronized void leave(Socket listener) {
        listeners.remove(listener);
    }

    /** Status 1: the server always has its source, the file. Unique listeners count addresses. */
    private synchronized String statusPage() {
        Set<InetAddress> addresses = new HashSet<InetAddress>();
        for (Socket listener : listeners) {
            addresses.add(listener.getInetAddress());
        }
        return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + addresses.size()
                + "," + bitrate + "," + title + "</body></html>";
    }
}
