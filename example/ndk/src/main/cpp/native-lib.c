/* The sample's native library; make-symbols builds it with gcc into shared objects, one a library
 * and arch, whose names set LIBRARY so that each gets its own build id. */
const char *sample_library = LIBRARY;

int sample_answer(int seed) {
    return seed * 6 + 42;
}
