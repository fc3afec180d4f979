/*
 * Content observer that delivers change callbacks through a Handler bound to the creating thread's
 * looper and passes each one to the base implementation.
 */
package cn.selsalio.receiver;

import android.database.ContentObserver;
import android.os.Handler;

public class ChatContentObserver extends ContentObserver {

	
    public ChatContentObserver() {
        super(new Handler());
    }


    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
       
    }   
}
