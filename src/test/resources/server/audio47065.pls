[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8765/audio47065.mp3
Title1=Harbour Bells
Length1=1
File2=http://127.0.0.1:8765/stream
Title2=Mivorio Night Radio
Length2=-1
Version=2
