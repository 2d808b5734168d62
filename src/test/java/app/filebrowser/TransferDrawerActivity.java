package app.filebrowser;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.filetask.FileCopyTask;
import app.lan.LanServerDialog;

import com.ZaltaZa.slingShotPortfolio.R;

import java.util.ArrayList;

/**
 * Test host: builds the transfer drawer (layout file_transfer_drawer) the way PortfolioMain builds
 * its right drawer, and forwards the listeners the dialogs and tasks cast the context to.
 */
public class TransferDrawerActivity extends AppCompatActivity implements LanServerDialog.ServerChangeListener,
        FtpSetupDialog.OnServerSavedListener, FileCopyTask.TransferListener, CopyMoveTask.TaskFinishedListener {
    public FileBrowserHost fileTransferDrawer;
    public final ArrayList<String> finished = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        fileTransferDrawer = build(this, container);
    }

    static FileBrowserHost build(AppCompatActivity activity, ViewGroup container) {
        View drawer = activity.getLayoutInflater().inflate(R.layout.file_transfer_drawer, container, true);
        FileBrowserHost host = new FileBrowserHost(activity);
        host.listView = (ListView) drawer.findViewById(R.id.folderListView);
        host.errorView = drawer.findViewById(R.id.folderErrorView);
        host.progressView = drawer.findViewById(R.id.folderProgressView);
        host.sourceIcon = (ImageView) drawer.findViewById(R.id.folderSourceIcon);
        host.titleView = (TextView) drawer.findViewById(R.id.folderTitle);
        host.pathLabel = (TextView) drawer.findViewById(R.id.folderPathLabel);
        host.pathBar = drawer.findViewById(R.id.folderPathBar);
        host.newFolderButton = drawer.findViewById(R.id.folderCreate);
        host.transferButton = (ImageButton) drawer.findViewById(R.id.folderTransferActionButton);
        host.noHostHint = drawer.findViewById(R.id.folderNoHostHint);
        host.lanPanel = drawer.findViewById(R.id.folderLanPanel);
        host.emptyText = (TextView) drawer.findViewById(R.id.folderEmptyText);
        host.listView.setOnItemClickListener(host);
        for (int id : new int[] { R.id.folderCreate, R.id.folderScanNetwork, R.id.folderAddButton,
                R.id.folderSelectAll, R.id.folderTransferActionButton })
            drawer.findViewById(id).setOnClickListener(host);
        host.updateTransferButton();
        host.navigateTo(host.currentPath);
        return host;
    }

    @Override
    public void onServerSaved() {
        fileTransferDrawer.onServerSaved();
    }

    @Override
    public void onTransferred(String uri) {
        finished.add(uri);
    }

    @Override
    public void onFinished(String destDir) {
        finished.add(destDir);
    }
}
