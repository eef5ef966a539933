[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8765/audio47064.mp3
Title1=Evening Ferry
Length1=1
File2=http://127.0.0.1:8765/stream
Title2=Mivorio Lantern Radio
Length2=-1
Version=2
