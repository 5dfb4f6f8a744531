/*
 * TZXConvert: turns a TZX tape image into the WAV sound a Spectrum loads from its EAR socket.
 */
#ifndef TZX_CONVERT_H
#define TZX_CONVERT_H

#include <string>

// Converts szInputFile into a 44100 Hz mono 8-bit WAV at szOutputFile; false when the input is no
// TZX tape, holds a block this reader does not know, or a file can't be read or written
bool convertTZXToWav(const std::string &szInputFile, const std::string &szOutputFile);

#endif
