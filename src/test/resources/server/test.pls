[playlist]
NumberOfEntries=3
File1=http://127.0.0.1:8765/tone1.mp3
Title1=First Tone
Length1=2
File2=tone2.mp3
Title2=Second Tone
Length2=2
File3=http://127.0.0.1:8765/stream
Title3=Test Radio
Length3=-1
Version=2
