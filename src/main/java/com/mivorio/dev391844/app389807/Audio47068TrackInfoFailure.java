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
   owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
