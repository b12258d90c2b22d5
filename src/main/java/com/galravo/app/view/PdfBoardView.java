/*
 * Shows a multi-page document as page images loaded by Glide into a PhotoView, with previous and
 * next arrows and a bottom confirmation bar. addPdfImageFiles builds one URL per page and loads
 * the first page, or the last page when signing. Arrow taps, gotoPage and updatePages move
 * currentPage, and updateView sets the arrow visibility. The first load or updatePages after
 * construction or resetView starts a timer with max time 5. Its completion sets ifHasRead5Sec, and
 * only then can the bottom bar appear, provided setIfShowReadNoteView(true) was called and enable
 * is true.
 */
package com.galravo.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.galravo.base.business.helper.StTimerHelper;
import com.galravo.base.business.listener.IStTimerListener;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.log.CLog;
import com.galravo.zxbc.R;

import java.util.ArrayList;
import java.util.List;

public class PdfBoardView extends FrameLayout {

    /**
     * Compared with totalPages to detect a single-page document.
     */
    private static final int SINGLE_PAGE = 1;

    /**
     * Optional listener. Every notification checks it for null, so the view also works without
     * one.
     */
    private IPageCallBack mIPageCallBack;

    private Context mContext;

    private ImageView ivPrePage;
    private ImageView ivNextPage;
    /**
     * 阅读提示
     */
    private TextView tvReadNote;
    /**
     * 我已阅读
     */
    private Button btnRead;
    /**
     * 圆形进度条
     */
    private ProgressBar pbLoading;
    /**
     * When false, updateView hides both arrows and the bottom bar whatever the page or timer
     * state.
     */
    private boolean enable = true;
    private boolean ifShowReadNoteView = false;//默认不显示阅读提示

    private PhotoView largeImageView;
    /**
     * 当前页
     */
    private int currentPage = 1;
    /**
     * 总共页数
     */
    private int totalPages;
    /**
     * Created once per view. load, loadSignShow and updatePages start it only while isBoardOpened
     * is false.
     */
    private StTimerHelper stTimerHelper;
    /**
     * Set only by the timer's completion and cleared by resetView. It gates whether the bottom bar
     * may be shown.
     */
    private boolean ifHasRead5Sec = false;
    /**
     * Keeps repeated page loads from restarting the timer. resetView clears it, so the next load
     * starts a fresh count.
     */
    private boolean isBoardOpened = false;
    /**
     * One URL per page, where index i holds page i+1.
     */
    private List<String> pdfImageList = new ArrayList<>();
    private LinearLayout ll_bottom;

    private boolean isSignShowOperation;

    /**
     * Every constructor runs the same setup: keep the context, create the timer, inflate the
     * layout, and wire the listeners.
     */
    public PdfBoardView(@NonNull Context context) {
        super(context);
        mContext = context;
        initTimer(context);
        initView();
    }

    private void initTimer(Context context) {
        // setMaxTime(5) is applied to the helper after the listener is attached. Only onStart and
        // onCompletion do work here.
        stTimerHelper = StTimerHelper.config(context).addListener(new IStTimerListener() {
            @Override
            public void onStart() {
                CLog.e("白板开启，开始计时");
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onCompletion() {
                CLog.e("白板开启，计时结束");
                // The flag must be set before updateView, which passes it into showReadNoteView.
                ifHasRead5Sec = true;
                updateView();
            }
        }).setMaxTime(5);
    }

    public PdfBoardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initTimer(context);
        initView();
    }

    public PdfBoardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initTimer(context);
        initView();
    }

    public PdfBoardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        initTimer(context);
        initView();
    }


    private void initView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The layout is inflated without a parent and added with MATCH_PARENT params, so its root
        // fills this FrameLayout.
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.view_pdf_board, null);
        ivPrePage = contentView.findViewById(R.id.iv_prePage);
        ivNextPage = contentView.findViewById(R.id.iv_nextPage);
        tvReadNote = contentView.findViewById(R.id.tv_read_note);
        btnRead = contentView.findViewById(R.id.btn_read);
        pbLoading = contentView.findViewById(com.galreza.cv.R.id.pb_loading);
        largeImageView = contentView.findViewById(R.id.largeImageView);
        ll_bottom = contentView.findViewById(R.id.ll_bottom);
        addView(contentView, params);
        // Listeners are wired only after every findViewById, so all the view fields are already
        // set.
        addListener();
    }

    /**
     * 添加图片列表，可以加载多张图片
     *
     * @param pages    图片页数
     * @param filePath 图片链接前缀
     * @param isSign   是否是签字
     */
    public void addPdfImageFiles(int pages, String filePath,boolean isSign) {
        btnRead.setText(isSign?"已确认为本人签字":"我已阅读");
        totalPages = pages;
        // Clearing first lets a new document replace the old one. A pages value of 0 leaves the
        // list empty.
        pdfImageList.clear();
        // Pages are 1-based: filePath "x/" with pages 3 gives x/1.jpg, x/2.jpg and x/3.jpg.
        for (int i = 1; i <= pages; i++) {
            pdfImageList.add(filePath + i + ".jpg");
            CLog.e("文件链接为：" + filePath + i + ".jpg");
        }
        // Signing starts at the last page; for example, pages 3 gives currentPage 3 and shows
        // x/3.jpg. Neither branch calls updateView, so the arrows and bar are refreshed later by
        // the timer, updatePages or a page change.
        if (isSign) {
            currentPage = pdfImageList.size();
            loadSignShow();
        } else {
            currentPage = 1;
            load();
        }
    }


    /**
     * 加载上一张下一张图片
     */
    private void load() {
        // Clearing the view's pending request keeps an earlier, slower page from landing over the
        // new one.
        Glide.clear(largeImageView);
        if (!isBoardOpened) {
            stTimerHelper.start();
            isBoardOpened = true;
        }
        // currentPage is 1-based, so page 1 reads index 0. It must lie between 1 and the list
        // size, or get throws IndexOutOfBoundsException.
        String imgUrl = pdfImageList.get(currentPage - 1);
        Glide.with(mContext)
                .load(imgUrl)
                .into(largeImageView);
    }
    /**
     * 加载最后一页（签名页）
     */
    private void loadSignShow() {
        Glide.clear(largeImageView);
        if (!isBoardOpened) {
            stTimerHelper.start();
            isBoardOpened = true;
        }
        // With no pages added, the method returns after starting the timer, leaving the image
        // cleared.
        if (pdfImageList==null||pdfImageList.size()<1){
            return;
        }
        // Always shows the last entry, whatever currentPage holds.
        String imgUrl = pdfImageList.get(pdfImageList.size()-1);

        CLog.e("202205171556","正在加载的url："+imgUrl);
        Glide.with(mContext)
                .load(imgUrl)
                .into(largeImageView);
    }

    /**
     * 是否是最后一页图片
     *
     * @return 始终返回true
     */
    public boolean isLastPage() {
        return true;
    }


    /**
     * 显示上一页图片
     */
    private void prePage() {
        // Clamped at page 1, so on the first page the same image is simply reloaded.
        if (currentPage > 1) {
            currentPage--;
        }
        load();
        updateView();
    }

    /**
     * 显示下一页图片
     */
    private void nextPage() {
        // Clamped at totalPages, so on the last page the same image is reloaded.
        if (currentPage < totalPages) {
            currentPage++;
        }
        load();
        updateView();
    }

    private void addListener() {
        ivPrePage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback gets the page after the move; for example, from page 3 it receives
                // 2.
                prePage();
                if (mIPageCallBack != null) {
                    mIPageCallBack.onPrePageClick(currentPage);
                }
            }
        });
        ivNextPage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPage();
                if (mIPageCallBack != null) {
                    mIPageCallBack.onNextPageClick(currentPage);
                }
            }
        });
        btnRead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIPageCallBack != null) {
                    mIPageCallBack.onReadClick();
                }
            }
        });
        tvReadNote.setOnClickListener(new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View view) {
                // The icon is chosen from the state before the flip. A disabled button (box
                // unticked) becomes ticked and enabled, and a second tap reverses both.
                tvReadNote.setCompoundDrawablesWithIntrinsicBounds(!btnRead.isEnabled() ? R.drawable.ic_checkbox_2_checked : R.drawable.ic_checkbox_2_nor
                        , 0, 0, 0);
                btnRead.setEnabled(!btnRead.isEnabled());
            }
        });

    }

    /**
     * 设置是否显示翻页按钮及阅读提示view
     *
     * @param enable true:按状态显示  false:全部隐藏
     */
    public void setEnable(boolean enable) {
        // Only stored; it takes effect at the next updateView.
        this.enable = enable;
    }

    public void setIfShowReadNoteView(boolean ifShowReadNoteView) {
        this.ifShowReadNoteView = ifShowReadNoteView;
        // Refreshes at once, but the bar still stays hidden until the timer has completed.
        updateView();
    }

    /**
     * 更新控件当前状态
     */
    private void updateView() {
        if (enable) {
            // A single page hides both arrows, and the bar depends only on the timer flag.
            if (totalPages == SINGLE_PAGE) {
                ivPrePage.setVisibility(GONE);
                ivNextPage.setVisibility(GONE);
                //只有一页时隐藏翻页按钮
                showReadNoteView(ifHasRead5Sec);
            } else {
                // Page 1 is tested first. A two-page document therefore shows only the next arrow
                // on page 1 and only the previous arrow on page 2.
                if (currentPage == 1) {
                    ivPrePage.setVisibility(GONE);
                    ivNextPage.setVisibility(VISIBLE);
                } else if (currentPage == totalPages) {
                    ivPrePage.setVisibility(VISIBLE);
                    ivNextPage.setVisibility(GONE);
                } else {
                    ivPrePage.setVisibility(VISIBLE);
                    ivNextPage.setVisibility(VISIBLE);
                }
                // For currentPage 1 or higher, the bar follows ifHasRead5Sec. For 0 or a negative
                // page it is forced hidden.
                showReadNoteView(currentPage >= 1?ifHasRead5Sec:false);
            }
        } else {
            ivPrePage.setVisibility(GONE);
            ivNextPage.setVisibility(GONE);
            ll_bottom.setVisibility(GONE);
        }
        // The loading spinner is hidden on every refresh. Only resetView shows it again.
        pbLoading.setVisibility(GONE);
    }

    /**
     * 跳转到某一页
     */
    public void gotoPage(int gotoPage) {
        // No bounds check here. The page must be between 1 and the list size, because load indexes
        // the list with it.
        currentPage = gotoPage;
        load();
        updateView();
    }

    public void setCallBack(IPageCallBack callBack) {
        mIPageCallBack = callBack;
    }


    /**
     * 重置控件当前展示状态
     */
    public void resetView() {
        // Returns to the pre-reading state: arrows and bar hidden, box unticked, button disabled,
        // spinner shown. Both flags are cleared, so the next load or updatePages starts the timer
        // again. The page list is kept.
        ifShowReadNoteView = false;
        ivNextPage.setVisibility(GONE);
        ivPrePage.setVisibility(GONE);
        tvReadNote.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checkbox_2_nor, 0, 0, 0);
        btnRead.setEnabled(false);
        ll_bottom.setVisibility(GONE);
        pbLoading.setVisibility(VISIBLE);
        ifHasRead5Sec=false;
        isBoardOpened=false;
    }


    /**
     * Sets both counters without loading any image, and starts the timer on first use just as load
     * does.
     */
    public void updatePages(int currentPage,int totalPages) {
        this.currentPage = currentPage;
        this.totalPages = totalPages;
        if (!isBoardOpened) {
            stTimerHelper.start();
            isBoardOpened = true;
        }
        updateView();
    }

    public void setSignShowOperation(boolean signShowOperation) {
        isSignShowOperation = signShowOperation;
    }

    /**
     * Page values passed to the callbacks are 1-based and already reflect the move.
     */
    public interface IPageCallBack {
        void onPrePageClick(int currentPage);

        void onNextPageClick(int currentPage);

        void onReadClick();
    }

    /**
     * 根据是否已阅读满计时控制是否显示阅读说明
     *
     * @param show true:显示阅读说明  false:隐藏阅读说明
     */
    private void showReadNoteView(boolean show) {
        // The bar needs both the passed-in timer state and ifShowReadNoteView.
        ll_bottom.setVisibility(show && ifShowReadNoteView  ? View.VISIBLE : View.GONE);
        //显示时重置阅读按钮状态
        if (show && ifShowReadNoteView ) {
            // Each time the bar is shown, the box and button are reset. Any updateView while the
            // bar is visible, including a page turn, therefore requires ticking the box again.
            tvReadNote.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_checkbox_2_nor, 0, 0, 0);
            btnRead.setEnabled(false);
        }
    }
}
