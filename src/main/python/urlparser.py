"""Media extraction for the app, with yt-dlp.

parse_url(url) returns yt-dlp's information about the page as a JSON string, or
{"parser-error": message}. download(web_url, format_id, out_path, ffmpeg_path) downloads one
format into out_path, printing "[download] x%" progress lines, and returns "0" on success or
the error's text.

A newer yt-dlp that the app downloaded (files/yt-dlp, a zip it appends to sys.path) is put
before the bundled one; an entry that is not a valid zip is passed over by the import system.
"""
import json
import os
import sys

for _entry in [p for p in sys.path if os.path.basename(p) == 'yt-dlp']:
    sys.path.remove(_entry)
    sys.path.insert(0, _entry)

import yt_dlp


def parse_url(url):
    try:
        with yt_dlp.YoutubeDL({'quiet': True, 'no_warnings': True}) as ydl:
            info = ydl.extract_info(url, download=False)
            return json.dumps(ydl.sanitize_info(info))
    except Exception as e:
        return json.dumps({'parser-error': str(e)})


def download(web_url, format_id, out_path, ffmpeg_path):
    options = {
        'quiet': True,
        'no_warnings': True,
        'progress_with_newline': True,
        'format': format_id,
        'outtmpl': out_path.replace('%', '%%'),
        'ffmpeg_location': ffmpeg_path or None,
    }
    try:
        with yt_dlp.YoutubeDL(options) as ydl:
            return str(ydl.download([web_url]))
    except Exception as e:
        return str(e)
