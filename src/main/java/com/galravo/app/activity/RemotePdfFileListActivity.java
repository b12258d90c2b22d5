/*
 * Manages one order's PDF files in two lists: the server's files and the files in the order's
 * folder on this device. Both adapters hold the same list objects this activity owns, so each
 * refresh clears and refills a list in place and then notifies its adapter. Server work goes
 * through one helper per action (list, address query, download, delete, upload). Each helper shows
 * a dialog in onStart and closes it in every outcome, and success re-queries or redraws so both
 * lists stay current. The order folder is the meeting point: downloads and files picked from the
 * phone are written there, and the local list reads from it.
 */
package com.galravo.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galravo.app.adapter.PdfFileListAdapter;
import com.galravo.app.adapter.PdfFileListInCommunicationAdapter;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.util.StMd5Util;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.entity.PdfFileInfo;
import com.galravo.sdk.business.helper.PdfFileDeleteHelper;
import com.galravo.sdk.business.helper.PdfFileDownloadHelper;
import com.galravo.sdk.business.helper.PdfFileListQueryHelper;
import com.galravo.sdk.business.helper.PdfFileOssUrlQueryHelper;
import com.galravo.sdk.business.helper.PdfFileUploadHelper;
import com.galravo.sdk.business.listener.IPdfFileDeleteListener;
import com.galravo.sdk.business.listener.IPdfFileDownloadListener;
import com.galravo.sdk.business.listener.IPdfFileOssUrlQueryListener;
import com.galravo.sdk.business.listener.IPdfFileUploadListener;
import com.galravo.sdk.business.listener.IQueryFileListListener;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.zxbc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 订单文件: the order's PDF files on the server (download, long press to delete) and those on this
 * device (tap to upload to the order; the title's icon adds one from the phone).
 */
public class RemotePdfFileListActivity extends BaseActivity {
    /**
     * Matched in onActivityResult to tell the PDF picker's result from any other result.
     */
    private static final int REQUEST_CODE_PICK_PDF = 1;

    /**
     * Read from the launch extra, 0 when absent. It is sent to the server as the order id, and its
     * decimal string names the order's local PDF folder.
     */
    private long orderRecordId;
    /**
     * Server files in server order; each keeps its local File only when a matching copy exists on
     * the device.
     */
    private final List<PdfFileInfo> orderFiles = new ArrayList<>();
    private final List<File> localFiles = new ArrayList<>();
    private PdfFileListAdapter orderFileAdapter;
    private PdfFileListInCommunicationAdapter localFileAdapter;

    public static void startActivity(Context context, long orderRecordId) {
        context.startActivity(new Intent(context, RemotePdfFileListActivity.class).putExtra("orderRecordId", orderRecordId));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_remote_pdf_file_list;
    }

    @Override
    protected void initViews() {
        // Read first, because the local refresh and the server query below both need it.
        orderRecordId = getIntent().getLongExtra("orderRecordId", 0L);
        initTitleBar();
        showTitleLeft();
        setTitleText(getString(R.string.remote_pdf_title));
        // The title's right icon opens the system picker; the chosen PDF is handled in
        // onActivityResult.
        setTitleRightIcon(R.drawable.ic_pdf_add, v -> pickPdfFile());

        RecyclerView rvOrderFiles = findViewById(R.id.rv_orderFiles);
        rvOrderFiles.setLayoutManager(new LinearLayoutManager(this));
        orderFileAdapter = new PdfFileListAdapter(this, orderFiles);
        rvOrderFiles.setAdapter(orderFileAdapter);
        RecyclerView rvLocalFiles = findViewById(R.id.rv_localFiles);
        rvLocalFiles.setLayoutManager(new LinearLayoutManager(this));
        localFileAdapter = new PdfFileListInCommunicationAdapter(this, localFiles);
        rvLocalFiles.setAdapter(localFileAdapter);

        // The local list is filled from the folder at once, while the server list fills later in
        // the query's callback.
        refreshLocalFiles();
        queryOrderFiles();
    }

    @Override
    protected void bindListeners() {
        // Both adapters are created in initViews, so initViews has to run before this method.
        orderFileAdapter.setItemOperationListener(new PdfFileListAdapter.ItemOperationListener() {
            @Override
            public void onItemClick(PdfFileInfo pdfFileInfo) {
                // An empty path means no matching copy was found on the device, so the file is
                // fetched; onDownloadClick below downloads even when a copy exists.
                if (TextUtils.isEmpty(pdfFileInfo.getFilePath())) {
                    downloadPdfFile(pdfFileInfo);
                } else {
                    StToastUtil.showShort(RemotePdfFileListActivity.this, "文件已下载");
                }
            }

            @Override
            public void onLongClick(PdfFileInfo pdfFileInfo) {
                showConfirmDialog("确定删除文件“" + pdfFileInfo.getFileName() + "”吗？", new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        deletePdfFile(pdfFileInfo);
                    }
                });
            }

            @Override
            public void onDownloadClick(PdfFileInfo pdfFileInfo) {
                downloadPdfFile(pdfFileInfo);
            }
        });
        // Tapping a local file uploads it to this order.
        localFileAdapter.setItemOperationListener(this::uploadPdfFile);
    }

    private void queryOrderFiles() {
        PdfFileListQueryHelper.config(this).addListener(new IQueryFileListListener() {
            @Override
            public void onStart() {
                showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
            }

            @Override
            public void onSuccess(List<PdfFileInfo> pdfFileInfoList) {
                closeLoadingDialog();
                // The list is rebuilt on every successful query, so deletions and uploads on the
                // server show up after a re-query.
                orderFiles.clear();
                for (PdfFileInfo info : pdfFileInfoList) {
                    // A file already on the device with the server's content counts as downloaded.
                    File local = AiOrderFileManager.getInstance().addFileInPdfOrderDir(mContext, String.valueOf(orderRecordId), info.getFileName());
                    // A local file with the server's name but other content is not linked, so the
                    // row still offers a download; the download then writes over that file.
                    if (local != null && TextUtils.equals(info.getFileMd5(), StMd5Util.getFileMd5(local))) {
                        info.setFile(local);
                    }
                    orderFiles.add(info);
                }
                orderFileAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(long code, String msg) {
                closeLoadingDialog();
                // The retry button runs the whole query again, loading dialog included.
                showRetryDialog(msg, new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        queryOrderFiles();
                    }
                });
            }

            @Override
            public void onLoginTimeout() {
                closeLoadingDialog();
                handleLoginTimeout();
            }
        }).queryPdfFileList(orderRecordId);
    }

    /** The file's current address first, then the file itself into the order's PDF folder. */
    private void downloadPdfFile(PdfFileInfo info) {
        // The address query's oufId comes from the server row. Only after that address arrives is
        // the download started, nested in onSuccess.
        PdfFileOssUrlQueryHelper.config(this).addListener(new IPdfFileOssUrlQueryListener() {
            @Override
            public void onStart() {
                showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
            }

            @Override
            public void onSuccess(String ossUrl) {
                closeLoadingDialog();
                // The same name-based path that queryOrderFiles checks, so the next query can
                // match this copy by MD5.
                File target = AiOrderFileManager.getInstance().addFileInPdfOrderDir(mContext, String.valueOf(orderRecordId), info.getFileName());
                // With no target file there is nothing to write into, so the download is not
                // started.
                if (target == null) {
                    showTipDialog("文件创建失败", null);
                    return;
                }
                PdfFileDownloadHelper.config(RemotePdfFileListActivity.this).addListener(new IPdfFileDownloadListener() {
                    @Override
                    public void onStart() {
                        showUploadOrDownloadDialog("文件下载中...");
                    }

                    @Override
                    public void onProgress(int progress) {
                        updateUploadOrDownloadDialog(progress);
                    }

                    @Override
                    public void onSuccess() {
                        closeUploadOrDownloadDialog();
                        StToastUtil.showShort(RemotePdfFileListActivity.this, "下载完成");
                        // The row gets the local file so its next click shows the toast; the local
                        // list is refreshed because the folder now holds a new file.
                        info.setFile(target);
                        orderFileAdapter.notifyDataSetChanged();
                        refreshLocalFiles();
                    }

                    @Override
                    public void onFailure(long code, String msg) {
                        closeUploadOrDownloadDialog();
                        showRetryDialog("文件下载失败，请重试", new OnNonDoubleClickListener() {
                            @Override
                            public void onNonDoubleClick(View v) {
                                // The retry starts again from the address query, so a fresh
                                // address is fetched rather than reusing ossUrl.
                                downloadPdfFile(info);
                            }
                        });
                    }
                }).downloadPdfFile(target.getAbsolutePath(), ossUrl);
            }

            @Override
            public void onFailure(long code, String msg) {
                closeLoadingDialog();
                showTipDialog(msg, null);
            }

            @Override
            public void onLoginTimeout() {
                closeLoadingDialog();
                handleLoginTimeout();
            }
        }).queryPdfFileOssUrl(info.getOufId());
    }

    private void deletePdfFile(PdfFileInfo info) {
        PdfFileDeleteHelper.config(this).addListener(new IPdfFileDeleteListener() {
            @Override
            public void onStart() {
                showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
            }

            @Override
            public void onSuccess() {
                closeLoadingDialog();
                StToastUtil.showShort(RemotePdfFileListActivity.this, "删除成功");
                // Only the server list is reloaded; a copy of the file in the order folder stays
                // and the local list is left as it is.
                queryOrderFiles();
            }

            @Override
            public void onFailure(long code, String msg) {
                closeLoadingDialog();
                showTipDialog(msg, null);
            }

            @Override
            public void onLoginTimeout() {
                closeLoadingDialog();
                handleLoginTimeout();
            }
        }).deletePdfFile(info.getOufId());
    }

    private void uploadPdfFile(File file) {
        PdfFileUploadHelper.config(this).addListener(new IPdfFileUploadListener() {
            @Override
            public void onStart() {
                showUploadOrDownloadDialog("文件上传中...");
            }

            @Override
            public void onProgress(int progress) {
                updateUploadOrDownloadDialog(progress);
            }

            @Override
            public void onSuccess() {
                closeUploadOrDownloadDialog();
                StToastUtil.showShort(RemotePdfFileListActivity.this, "上传成功");
                // Re-querying makes the uploaded file appear in the server list.
                queryOrderFiles();
            }

            @Override
            public void onFailure(long code, String msg) {
                closeUploadOrDownloadDialog();
                showTipDialog(msg, null);
            }

            @Override
            public void onLoginTimeout() {
                closeUploadOrDownloadDialog();
                handleLoginTimeout();
            }
        }).uploadPdfFile(file.getAbsolutePath(), orderRecordId);
    }

    private void refreshLocalFiles() {
        localFiles.clear();
        // Replaces the list with whatever the order folder holds now.
        localFiles.addAll(AiOrderFileManager.getInstance().queryFileListInPdfOrderDir(mContext, String.valueOf(orderRecordId)));
        localFileAdapter.notifyDataSetChanged();
    }

    private void pickPdfFile() {
        // The PDF MIME type and CATEGORY_OPENABLE ask the picker for a document that can be opened
        // as a stream through the content resolver.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_PICK_PDF);
    }

    /** The chosen PDF is copied into the order's PDF folder, from where it can be uploaded. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request or a result without a URI is ignored silently.
        if (requestCode != REQUEST_CODE_PICK_PDF || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        String name = displayName(uri);
        // Only the display name's extension is checked, ignoring case: "Report.PDF" passes, while
        // "scan.jpg" or a missing name shows the toast.
        if (name == null || !name.toLowerCase().endsWith(".pdf")) {
            StToastUtil.showShort(this, "请选择PDF文件");
            return;
        }
        // The copy keeps the display name, so picking a file named like one already in the folder
        // replaces that file.
        File target = AiOrderFileManager.getInstance().addFileInPdfOrderDir(mContext, String.valueOf(orderRecordId), name);
        // Try-with-resources closes both streams even when the copy fails. A null target makes
        // FileOutputStream throw NullPointerException, which the RuntimeException branch catches.
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream. If the
            // resolver gives no stream, the loop does not run and the file stays empty.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            // On failure the local list is not refreshed.
            StToastUtil.showShort(this, "文件读取失败");
            return;
        }
        refreshLocalFiles();
    }

    private String displayName(Uri uri) {
        // Content URIs carry the name in the DISPLAY_NAME column; other schemes, an empty cursor
        // or a failed query fall back to the last path segment, e.g. "b.pdf" for a file URI ending
        // in /b.pdf.
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                return uri.getLastPathSegment();
            }
        }
        return uri.getLastPathSegment();
    }
}
