/*
 * Exercises the remote order's PDF file screen against the test server. One list shows the order's
 * files and another the PDFs on the phone. The first test downloads an order file, which then
 * appears among the local files and hides its download icon. It then uploads a picked phone PDF by
 * tapping its local row, and deletes it with a long press and a confirm. The second test covers a
 * failed list load retried from its dialog, an insurer file that cannot be deleted, an upload
 * refused for a duplicate name, and a non-PDF pick rejected by toast.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galravo.rtc2.RemoteTestBase;
import com.galravo.zxbc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class RemotePdfFileListActivityTest extends RemoteTestBase {

    @Before
    public void setUp() {
        // Each test starts with the same agent logged in.
        loginAs("agent01", "pass1357");
    }

    private static Activity open(long orderRecordId) {
        // The screen reads the order record id from this extra; the two tests use different ids,
        // and the server has a different set of files for each.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemotePdfFileListActivity.class).putExtra("orderRecordId", orderRecordId);
        return Robolectric.buildActivity(RemotePdfFileListActivity.class, intent).setup().get();
    }

    private static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The rows of the order's files (the list shows one placeholder row when there are none). */
    private static int orderFiles(Activity activity) {
        RecyclerView list = list(activity, R.id.rv_orderFiles);
        // An empty list still holds one placeholder row of view type 1, so that type at position 0
        // means zero files; otherwise the adapter count is the file count. With two files,
        // position 0 is not type 1, so the result is 2.
        return list.getAdapter().getItemViewType(0) == 1 ? 0 : list.getAdapter().getItemCount();
    }

    /** The row of the list showing the file, once laid out; null if none does. */
    private static View row(Activity activity, int listId, String fileName) {
        RecyclerView list = list(activity, listId);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A row's view exists only once it is scrolled into view and laid out, hence the
            // scroll and the pass before the view holder is looked up.
            list.scrollToPosition(i);
            pass(100);
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            TextView name = item.findViewById(R.id.tv_fileName);
            if (name != null && fileName.equals(name.getText().toString())) {
                return item;
            }
        }
        return null;
    }

    /** A PDF the agent has on the phone. */
    private static File phoneFile(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Copies the bundled test PDF into the cache under the given name, so the same content can
        // serve under any file name.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.test_pdf)) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        return file;
    }

    private static void pick(Activity activity, File file) {
        click(activity.findViewById(com.galreza.cv.R.id.iv_title_right));
        // The title's right icon starts a content picker for a result. The result is fed back by
        // hand with the file as a file Uri.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void theOrdersFilesAreDownloadedAndTheAgentsOwnUploadedAndDeleted() throws IOException {
        Activity activity = open(10006);
        waitFor(() -> orderFiles(activity) == 2);
        View notice = row(activity, R.id.rv_orderFiles, "投保须知.pdf");
        // The size is shown in megabytes with one decimal.
        assertEquals("0.1M", ((TextView) notice.findViewById(R.id.tv_fileSize)).getText().toString());
        click(notice.findViewById(R.id.iv_download));
        waitFor(() -> list(activity, R.id.rv_localFiles).getAdapter().getItemCount() == 1);
        // The row is looked up again after the download, and its download icon is now invisible.
        assertEquals(View.INVISIBLE, row(activity, R.id.rv_orderFiles, "投保须知.pdf").findViewById(R.id.iv_download).getVisibility());

        pick(activity, phoneFile("补充协议.pdf"));
        waitFor(() -> list(activity, R.id.rv_localFiles).getAdapter().getItemCount() == 2);
        // Tapping a local row uploads that file to the order, so the order list grows from two
        // rows to three.
        click(row(activity, R.id.rv_localFiles, "补充协议.pdf"));
        waitFor(() -> orderFiles(activity) == 3);

        // A long press asks whether to delete the file; the right dialog button confirms.
        row(activity, R.id.rv_orderFiles, "补充协议.pdf").performLongClick();
        click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));
        waitFor(() -> orderFiles(activity) == 2);
        assertEquals(null, row(activity, R.id.rv_orderFiles, "补充协议.pdf"));
    }

    @Test
    public void theServerKeepsInsurersFilesAndOneFileANameAndTheListRetries() throws IOException {
        // The first file list call fails with a busy message. The right button of its dialog
        // retries, and then the two files appear.
        SERVER.failNext("order/agent/file/list", "服务繁忙");
        Activity activity = open(10007);
        waitFor(() -> "服务繁忙".equals(dialogText(com.galreza.cv.R.id.tv_dialog_msg)));
        click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));
        waitFor(() -> orderFiles(activity) == 2);

        row(activity, R.id.rv_orderFiles, "保险条款.pdf").performLongClick();
        click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));
        // A file supplied by the insurer is refused deletion with a message dialog after the
        // confirm.
        waitFor(() -> "保险公司提供的文件不能删除".equals(dialogText(com.galreza.cv.R.id.tv_dialog_msg)));
        click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_right));

        pick(activity, phoneFile("保险条款.pdf"));
        waitFor(() -> list(activity, R.id.rv_localFiles).getAdapter().getItemCount() == 1);
        click(row(activity, R.id.rv_localFiles, "保险条款.pdf"));
        // A local file named like an existing order file is refused on upload.
        waitFor(() -> "该订单已有同名文件".equals(dialogText(com.galreza.cv.R.id.tv_dialog_msg)));

        File notPdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(notPdf.toPath(), new byte[]{1, 2, 3});
        pick(activity, notPdf);
        // A non-PDF pick is rejected at once with a toast, and the order list keeps its two files.
        assertEquals("请选择PDF文件", ShadowToast.getTextOfLatestToast());
        assertTrue(orderFiles(activity) == 2);
    }
}
