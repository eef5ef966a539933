[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8765/audio47063.mp3
Title1=Willow Song
Length1=2
File2=http://127.0.0.1:8765/stream
Title2=Mivorio River Radio
Length2=-1
Version=2
