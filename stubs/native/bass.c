/*
 * Plain stand-in for the audio library (libbass), which is not part of this repository.
 * GameActivity loads "bass" before "engine", but the Java code declares no natives for it, so
 * there is no call to record to the Android log under tag EngineStub; the library only has to
 * load, and its one function answers with a plain zero value.
 */
int bass_stub(void) { return 0; }
