/*
 * Removes the owner's progress dialog and shows a long toast saying that track info could not be
 * fetched.
 */
package com.mivorio.dev391844.app389807;

import android.widget.Toast;

final class Audio47068TrackInfoFailure
    implements Runnable
{
  final Audio47068 owner;
  
  Audio47068TrackInfoFailure(Audio47068 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
   owner.removeDialog(Audio47068.GETTING_INFO_DIALOG);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
