[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8765/audio47067.mp3
Title1=Orchard Air
Length1=1
File2=http://127.0.0.1:8765/stream
Title2=Mivorio Fields Radio
Length2=-1
Version=2
