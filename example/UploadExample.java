/*
 * Uploads the files named on the command line to a folder on localhost (target/uploaded, or the
 * folder named by -Ddestination=...) through the stand-in transfer engine in stubs/, printing each
 * event, the final state and the byte counts.
 */

import java.io.File;

import solrafen.faspmanager.Environment;
import solrafen.faspmanager.FaspManager;
import solrafen.faspmanager.FileInfo;
import solrafen.faspmanager.FileTransferJobOrder;
import solrafen.faspmanager.FileTransferListener;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.LocalFileTransferLocation;
import solrafen.faspmanager.RemoteFileTransferLocation;
import solrafen.faspmanager.XferParams;

/**
 * Uploads the files named as arguments to a folder on this machine, printing file events as they
 * arrive and a summary of the session's state, error and byte and file counts once it ends.
 */
public class UploadExample {

    public static void main(String[] args) throws Exception {
        // With no file named, the program exits with status 2 before any engine path, folder or
        // listener is set up.
        if (args.length == 0) {
            System.err.println("usage: UploadExample <file>...");
            System.exit(2);
        }
        // One executable path serves all three launch settings, so FASP2 file transfers, FASP2
        // streams and FASP1 transfers all start the same program; the path is relative, so the
        // example has to be run from the project root.
        String engine = new File("stubs/transfer-engine").getAbsolutePath();
        Environment.setFasp2ScpPath(engine);
        Environment.setFasp2AscpStreamPath(engine);
        Environment.setFasp1ScpPath(engine);
        // mkdirs creates the folder and any missing parents, and its result is ignored, so a
        // folder that already exists is fine.
        File destination = new File(System.getProperty("destination", "target/uploaded"));
        destination.mkdirs();

        FaspManager manager = FaspManager.getSingleton();
        manager.init();
        manager.addListener(new FileTransferListener() {
            public void fileSessionEvent(FileTransferSession.Event event, FileTransferSession session) {
                // getCurrentFileInfo can return null, so the file part of the line is added only
                // when it is non-null.
                FileInfo file = session.getCurrentFileInfo();
                // Only FILE_START, PROGRESS and FILE_STOP get the file name and written/total
                // counts, for example "PROGRESS a.bin 4096/200000 bytes"; every other event prints
                // its name alone.
                boolean fileEvent = event == FileTransferSession.Event.FILE_START || event == FileTransferSession.Event.PROGRESS
                        || event == FileTransferSession.Event.FILE_STOP;
                System.out.println(event + (fileEvent && file != null
                        ? " " + file.getName() + " " + file.getWrittenBytes() + "/" + file.getSizeBytes() + " bytes" : ""));
            }
        });

        LocalFileTransferLocation source = new LocalFileTransferLocation();
        for (String path : args) {
            // Each argument is made absolute against the working directory before it becomes a
            // source path.
            source.addPath(new File(path).getAbsolutePath());
        }
        RemoteFileTransferLocation remote = new RemoteFileTransferLocation("localhost", System.getProperty("user.name"), "demo");
        remote.addPath(destination.getAbsolutePath());
        XferParams params = new XferParams();
        // The target rate is 2000 Kb/s.
        params.targetRateKbps = 2000;
        FileTransferSession session = (FileTransferSession) manager.submitJobOrder(new FileTransferJobOrder(source, remote, params));
        // The loop polls every 100 ms until the session is in a final state and the manager no
        // longer lists it, so the summary is printed only after the session is gone from the
        // manager; there is no time limit.
        while (!session.isFinished() || manager.getSessions().contains(session)) {
            Thread.sleep(100);
        }
        // The error description is added in parentheses only when it is not empty.
        System.out.println("State: " + session.getState().name() + (session.getErrDescription().isEmpty() ? "" : " (" + session.getErrDescription() + ")"));
        System.out.println("Files: " + session.getCompletedFileCount() + " of " + session.getSourceFileCount()
                + ", bytes: " + session.getTotalTransferredBytes() + " of " + session.getSourceSizeBytes()
                + ", into " + destination.getAbsolutePath());
        manager.stop();
    }
}
