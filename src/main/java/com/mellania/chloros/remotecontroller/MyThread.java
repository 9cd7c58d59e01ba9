/*
 * Probes one address, built from the first three parts of ip plus last, through
 * internetScanner.isReachable. When the address answers, it clears flag[0]; several threads can be
 * handed the same array and so share that one result.
 */
package com.mellania.chloros.remotecontroller;

class MyThread extends Thread {
    private final String ip[];
    private final int last;
    private final boolean flag[];

    MyThread(String ip[], int i, boolean flag[]) {
        this.ip = ip;
        last = i;
        this.flag = flag;
    }

    @Override
    public void run() {
        try {
            if (internetScanner.isReachable(ip[0] + "." + ip[1] + "." + ip[2] + "." + last, false))
                if (flag[0]) {
                    flag[0] = false;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
