package com.mivorio.dev687069.app841757;
