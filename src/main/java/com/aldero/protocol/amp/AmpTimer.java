/*
 * Tick-driven retry timer with exponential backoff; each checkTimer call counts down one tick of
 * AMP_TIMER_PERIOD ms and reports the timer's state. initTimer converts second-based timeouts to
 * ticks and leaves the counter at zero, so the timer stays stopped until restartTimer loads the
 * initial timeout. After a NEXT_RETRY result, continueTimer reloads the already doubled timeout
 * for the next attempt. All state is in public, unsynchronized fields.
 */
package com.aldero.protocol.amp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmpTimer
{
    private static final Logger log = LoggerFactory.getLogger(AmpTimer.class.getName());
    public  static final int AMP_TMR_NOT_RUNNING = 0;
    public  static final int AMP_TMR_RUNNING     = 1;
    public  static final int AMP_TMR_NEXT_RETRY  = 2;
    public  static final int AMP_TMR_EXPIRED     = 3;

    public static final int AMP_TIMER_PERIOD     = 500; // [ms]

    public String name;
    public int max_retry;
    public int init_timeout;  // original value [s] converted to [ticks]
    public int max_timeout;   // original value [s] converted to [ticks]
    public int retry;
    public int timeout;
    public int timer;

    public void initTimer(String name, int max_retry, int init_timeout, int max_timeout)
    {
        this.name         = name;
        this.max_retry    = max_retry;
        // Integer division truncates; e.g. 3 s gives 1000*3/500 = 6 ticks.
        this.init_timeout = 1000 * init_timeout / AMP_TIMER_PERIOD;
        this.max_timeout  = 1000 * max_timeout / AMP_TIMER_PERIOD;
        this.retry        = 0;
        this.timeout      = this.init_timeout;
        // A zero counter means stopped: checkTimer returns NOT_RUNNING until restartTimer or
        // continueTimer loads a count.
        this.timer        = 0;
        log.debug("amp_init_timer({}), counter = {}", this.name, this.timer);
    }

    public void restartTimer()
    {
        this.retry   = 0;
        this.timeout = this.init_timeout;
        this.timer   = this.timeout;
        log.debug("amp_restart_timer({}), counter = {}", this.name, this.timer);
    }

    public void continueTimer()
    {
        this.timer = this.timeout;
        log.debug("amp_continue_timer({}), retry = {}, counter = {}", this.name, this.retry, this.timer);
    }

    public void stopTimer()
    {
        this.timer = 0;
        log.debug("amp_stop_timer({})", this.name);
    }

    public int checkTimer()
    {
        // A stopped timer is not decremented, so repeated calls keep returning NOT_RUNNING.
        if (this.timer == 0)
        {
            return AMP_TMR_NOT_RUNNING;
        }

        this.timer--;
        if (this.timer == 0)
        {
            // With max_retry 2, the first two expiries return NEXT_RETRY and the third returns
            // EXPIRED; the counter stays at zero either way.
            this.retry++;
            if (this.retry <= this.max_retry)
            {
                // exponential backoff, capped at max_timeout
                this.timeout *= 2;
                // Example: an initial 6 ticks with a maximum of 20 gives timeouts of 6, 12, 20,
                // 20.
                if (this.timeout > this.max_timeout)
                {
                    this.timeout = this.max_timeout;
                }
                log.debug("amp_check_timer({}) - next retry", this.name);
                return AMP_TMR_NEXT_RETRY;
            }
            log.debug("amp_check_timer({}) - expired", this.name);
            return AMP_TMR_EXPIRED;
        }
        return AMP_TMR_RUNNING;
    }
}
