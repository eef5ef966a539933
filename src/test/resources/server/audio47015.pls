[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8765/audio47015.mp3
Title1=Evening Tide
Length1=2
File2=http://127.0.0.1:8765/stream
Title2=Mivorio Lighthouse Radio
Length2=-1
Version=2
