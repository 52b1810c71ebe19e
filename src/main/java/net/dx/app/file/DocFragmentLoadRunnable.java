package net.dx.app.file;

class DocFragmentLoadRunnable implements Runnable {
    final DocFragment fragment;

    DocFragmentLoadRunnable(DocFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The scan is marked done only after collectFiles returns.
        fragment.scannedFiles = fragment.collectFiles(fragment.fileActivity);
        // 标记扫描完成
        fragment.scanState = 2;
        // One last refresh, so that with no documents the loading view ends as well.
        fragment.handler.sendEmptyMessage(0);
    }
}
