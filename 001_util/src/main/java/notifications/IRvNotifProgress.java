/*
 * Extends text notifications with a percentage, a start time and elapsed-time reporting. Any
 * instance can also be passed where a BiConsumer of percent and text is expected.
 */
package notifications;

import java.util.Date;
import java.util.function.BiConsumer;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.gen.RvUtilDate;

public interface IRvNotifProgress extends IRvNotifText, BiConsumer<Float, String> {
	
  boolean setPercent(@NotNull Float fPercent);
  
  default boolean setPercent(int iPercent) { return setPercent((float) iPercent); }
	
  float getPercent();
  
  /**
   * Returns the value read back after setting, so if the implementation rejects the sum, the
   * unchanged percent comes back.
   */
  default float addPercent(float fAdd) { 
    setPercent(getPercent() + fAdd); 
    return getPercent();
  }
	
  @Override default void fail(String sErrorDetailed) { 
    addError(sErrorDetailed);
    finish();
  }
  
  default void start() {
    setStartTime();
  }
	
	/** Mark finished, unregister when appropriate */
	@Override default void finish() { 
	  // After the parent finish runs, -1 is passed as the end marker and the elapsed time is
	  // reported through addInfo.
	  IRvNotifText.super.finish();
	  setPercent(-1.0f);
	  printTimeElapsed();
	}
	
	
	/**
	 * Clear all text, messages, etc
	 */
	@Override
	void clear();
		
  void setStartTime();
  long getStartTime(); 
  long getTimeElapsed();

  @NoDiscard default String getTimeElapsedString() { return RvTranslation.getString("RvMessageManager.ttc.timeElapsed", RvUtilDate.displayElapsedString(getTimeElapsed())); }
  @NoDiscard default String getStartTimeString() { return "Start Time: " + new Date(getStartTime()); }
  default void printTimeElapsed() { addInfo(getTimeElapsedString()); }
  default void printStartTime() { addInfo(getStartTimeString()); }

	/** Support BiConsumer, Only Float or String (or both) can be null! */
	@Override default void accept(@Nullable Float fPercent, @Nullable String sText) {
		// Either argument may be null and is then skipped, so accept(50f, null) only updates the
		// percent.
		if(fPercent != null) setPercent(fPercent);
		if(sText != null) setText(sText);
	};

	default IRvNotifProgress createSub(@NotNull BiConsumer<Float, String> cbProgress) { return new SubProgNotif(this, cbProgress); }
    
  RvProgressBar getProgressBar();
}
