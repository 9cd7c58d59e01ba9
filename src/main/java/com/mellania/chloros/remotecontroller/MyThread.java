package com.mellania.chloros.remotecontroller;

/**
 * Probes one host made from the first three parts plus last. For example, 192, 168, 1 and 7 give
 * 192.168.1.7.
 */
class MyThread extends Thread {
    private final String Tip[];
    private final int last;
    private final boolean Tflag1[];

    MyThread(String ip[], int i, boolean flag[]) {
        Tip = ip;
        last = i;
        Tflag1 = flag;
    }

    @Override
    public void run() {
        try {
            if (internetScanner.isReachable(Tip[0] + "." + Tip[1] + "." + Tip[2] + "." + last, false))
                if (Tflag1[0]) {
                    // Any reachable host clears the shared flag. It is never set back here.
                    Tflag1[0] = false;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
