/*
 * Paces a render loop: this Handler keeps posting message 0 to itself, and each message queues a
 * task on the GL view's thread. That task re-posts at once if _nextRunTime hasn't arrived, or else
 * runs one renderer step and sets the next due time. _nextRunTime and _overTime carry timing
 * between tasks; start seeds them and sends the first message, and stop only clears _run.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

class FpsController extends Handler {

    public FpsController(Cocos2dxGLSurfaceView glView, Cocos2dxRenderer renderer, int fps){
        _glView = glView;
        _renderer = renderer;

        _fps = fps;
        // Frame interval in nanoseconds; at 30 fps, 1e9 / 30 floors to 33,333,333.
        _timeLength = (long) Math.floor(TimeUnit.SECONDS.toNanos(1) / _fps);
    }



    public void start(){
        _run = true;
        _oldTime = System.nanoTime();
        _nextRunTime = _oldTime;

        sendMessageDelayed(obtainMessage(0), 0);
    }

    public void stop(){
        _run = false;
    }

    protected boolean _run = false;

    protected double _fps = 30;
    protected long _timeLength;//每次运行间隔 单位纳秒
    protected long _oldTime;
    protected long _nextRunTime;

    protected long _overTime = 0;

    protected Cocos2dxGLSurfaceView _glView;
    protected Cocos2dxRenderer _renderer;



    @Override
    public void handleMessage(Message msg){
        if(_run){
            _glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    long beginTime = System.nanoTime();
                    // Not due yet: re-post at once, so the loop polls until _nextRunTime passes.
                    if (beginTime < _nextRunTime) {
                        removeMessages(0);
                        sendMessageDelayed(obtainMessage(0), 0);
                    }
                    else{
                        // Measuring from the scheduled time counts this frame's lateness as run
                        // time.
                        beginTime = _nextRunTime;

                        // the time by which the previous frame overran is passed on in milliseconds
                        _renderer.cocos2dxStep((int) (_overTime / 1000000));
                        long endTime = System.nanoTime();
                        long runTime = endTime - beginTime;
                        long sleepTime = _timeLength - runTime;
                        // At 33.3 ms per frame, a 40 ms step gives sleepTime -6.7 ms, which is
                        // recorded as overrun, so the next frame is due at once.
                        if(sleepTime < 0){
                            _overTime = -sleepTime;
                            sleepTime = 0;
                        }
                        else {
                            // A prior overrun is repaid by shortening this wait.
                            sleepTime = sleepTime - _overTime;
                            if(sleepTime < 0){
                                sleepTime = 0;
                            }
                            _overTime = 0;
                        }
                        _nextRunTime = endTime + sleepTime;

                        removeMessages(0);
                        sendMessageDelayed(obtainMessage(0), 0);
                    }
                }
            });
        }
    }

}
